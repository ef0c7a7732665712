/*
 * Holds one public error-code constant whose string value matches its own name.
 */
package au.com.belvifen.emotit.webapi;

public class WebServiceErrors {

    public final static String RECEIVER_HAS_BLOCKED_YOU = "RECEIVER_HAS_BLOCKED_YOU";
}
