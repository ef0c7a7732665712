package au.com.belvifen.emotit.constants;

/**
 * A class that contains constant values of the possible
 * types of the last message of a conversation.
 */
public class ConversationLastMessageType
{
    /**
     * Uppercase string codes, separate from MessageType's int codes of the same names.
     */
    public static final String  TEXT    = "TEXT",
                                IMAGE   = "IMAGE",
                                SYSTEM  = "SYSTEM";
}
