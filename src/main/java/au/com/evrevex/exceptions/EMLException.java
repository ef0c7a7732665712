package au.com.evrevex.exceptions;

/**
 * Thrown by the helper library when it is given arguments it cannot work with.
 */
public class EMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EMLException(String detailMessage)
    {
        super(detailMessage);
    }
}
