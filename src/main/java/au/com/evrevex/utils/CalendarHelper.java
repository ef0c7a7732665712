package au.com.evrevex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarHelper
{
    /**
     * Formats the calendar's time with pattern, e.g. "dd - MM - yyyy", in the device's time zone.
     */
    public static String getHumanFriendlyDateTime(Calendar calendar, String pattern)
    {
        return getHumanFriendlyDateTime(calendar.getTimeInMillis(), pattern);
    }

    /**
     * timeInMillis is milliseconds since the epoch.
     */
    public static String getHumanFriendlyDateTime(long timeInMillis, String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(timeInMillis);
    }
}
