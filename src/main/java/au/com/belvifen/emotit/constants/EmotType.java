package au.com.belvifen.emotit.constants;

public class EmotType
{
    /**
     * Int codes 0 to 2; callers compare the values, not the names.
     */
    public static final int BAR     = 0,
                            SWIPE   = 1,
                            CHART   = 2;
}
