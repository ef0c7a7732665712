package au.com.evrevex.utils;

import java.util.Locale;

public class ConverterHelper
{
    /**
     * Returns "#RRGGBB", dropping the alpha, e.g. 0xFFFF8800 gives "#FF8800".
     */
    public static String convertColorIntToHex(int color)
    {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }
}
