package au.com.belvifen.emotit.constants;

public class EmotType
{
    /**
     * Int codes 0 to 2, as the preferences hold them.
     */
    public static final int BAR     = 0,
                            SWIPE   = 1,
                            CHART   = 2;
}
