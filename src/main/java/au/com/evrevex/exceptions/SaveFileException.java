package au.com.evrevex.exceptions;

/**
 * A file could not be saved. The message is meant to be shown to the user.
 */
public class SaveFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SaveFileException(String detailMessage)
    {
        super(detailMessage);
    }
}
