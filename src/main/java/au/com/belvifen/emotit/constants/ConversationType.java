package au.com.belvifen.emotit.constants;

/**
 * A class that contains constant values of the conversation type.
 */
public class ConversationType
{
    /**
     * Lowercase string codes; comparisons are case-sensitive.
     */
    public static final String  SINGLE  = "single",
                                GROUP   = "group";
}
