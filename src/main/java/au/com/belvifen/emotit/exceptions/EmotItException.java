/*
 * Checked exception for app errors, built either around a caught exception, kept as its cause, or
 * from a message.
 */
package au.com.belvifen.emotit.exceptions;

public class EmotItException extends Exception {

    private static final long serialVersionUID = 7527231248033900284L;

    public EmotItException(Exception e) {
        super(e);
    }
    
    public EmotItException(String detailMessage) {
        super(detailMessage);
    }

}
