package au.com.belvifen.emotit.constants;

/**
 * A class that contains constant values of type of message
 * used in the application.
 */
public class MessageType
{
    /**
     * Int codes 0 to 2, separate from ConversationLastMessageType's string codes.
     */
    public static final int     TEXT    = 0,
                                IMAGE   = 1,
                                SYSTEM  = 2;
}
