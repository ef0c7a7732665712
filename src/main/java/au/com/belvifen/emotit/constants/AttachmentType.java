package au.com.belvifen.emotit.constants;

/**
 * A class that contains constant values of the supported
 * message attachment types for the app.
 */
public class AttachmentType
{
    /**
     * Lowercase tag; compare attachment types against it exactly.
     */
    public static final String PHOTO = "photo";
}
