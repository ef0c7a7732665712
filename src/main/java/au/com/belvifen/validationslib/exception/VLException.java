package au.com.belvifen.validationslib.exception;

/**
 * A value given to a validation could not be used.
 */
public class VLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public VLException(String detailMessage)
    {
        super(detailMessage);
    }
}
