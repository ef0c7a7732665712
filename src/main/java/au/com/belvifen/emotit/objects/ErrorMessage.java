/*
 * Turns a server error code string into a message for the user. The string is matched by exact
 * name against the ErrorCode constants, and each constant is switched to a fixed text. Many codes
 * share the generic text "An unexpected error occurred.", while a string that names no constant is
 * passed back unchanged. As a result, any non-null input yields a displayable string.
 */
package au.com.belvifen.emotit.objects;

public class ErrorMessage {

    /**
     * Constants are looked up by their exact, case-sensitive name, so incoming code strings must
     * match these identifiers character for character. A constant added here also needs its own
     * case in the switch below, or it reaches the default branch and its raw name is shown.
     */
    public enum ErrorCode{
        POST_REQUIRE, UNAUTHORIZED_REQUEST, SYSTEM_OFFLINE, INVALID_ACCESS_TOKEN,
        TOKEN_EXPIRED, INVALID_ACTION, EMAIL_ALREADY_TAKEN, PHONE_NUMBER_ALREADY_TAKEN,
        REQUESTED_DATA_DOES_NOT_EXIST, INVALID_IMAGE,

        VERIFICATION_ATTEMPTS_EXCEED, INVALID_VERIFICATION_CODE, NUMBER_OF_ATTEMPTS_EXCEED,
        INVALID_LOGIN_CREDENTIALS,

        EMAIL_ADDRESS_DOES_NOT_EXIST, CURRENT_PASSWORD_INVALID,

        INVALID_PARAMETER_VALUE, INVALID_CONVERSATION_ID, RECEIVER_NOT_FOUND,
        RECEIVER_HAS_BLOCKED_YOU, GROUP_NOT_FOUND,

        USER_IN_BLOCK_LIST, SELF_CHAT_NOT_ALLOWED
    }

    /**
     * Resolves the code with Enum.valueOf, then picks the text in a switch. For example,
     * "TOKEN_EXPIRED" yields "Session expired.", while "token_expired" or "FOO" fails the lookup
     * and is returned as given. A null argument makes valueOf throw NullPointerException, which is
     * not caught here, so callers must pass a non-null code.
     */
    public static String showErrorMessage(String errorCode) {
        ErrorCode code;
        try {
            code = ErrorCode.valueOf(errorCode);
        } catch (IllegalArgumentException e) {
            // unknown codes are shown as they are
            return errorCode;
        }

        String errorMessage;

        // Every constant declared today has its own case, and each case assigns and breaks, so no
        // text falls through into the next. Several cases share the same generic wording, so
        // distinct codes can show identical text to the user.
        switch (code) {
            case POST_REQUIRE:
                errorMessage = "An unexpected error occurred.";
                break;

            case UNAUTHORIZED_REQUEST:
                errorMessage = "An unexpected error occurred.";
                break;

            case SYSTEM_OFFLINE:
                errorMessage = "An unexpected error occurred.";
                break;

            // Only this code tells the user to log in again; TOKEN_EXPIRED below reports the
            // expiry without that instruction.
            case INVALID_ACCESS_TOKEN:
                errorMessage = "Session expired. Please log in again.";
                break;

            case TOKEN_EXPIRED:
                errorMessage = "Session expired.";
                break;

            case INVALID_ACTION:
                errorMessage = "An unexpected error occurred.";
                break;

            case EMAIL_ALREADY_TAKEN:
                errorMessage = "The email address you entered is already registered in the system.";
                break;

            case PHONE_NUMBER_ALREADY_TAKEN:
                errorMessage = "Phone number already exist.";
                break;

            case REQUESTED_DATA_DOES_NOT_EXIST:
                errorMessage = "An unexpected error occurred.";
                break;

            case INVALID_IMAGE:
                errorMessage = "Image not valid.";
                break;

            case VERIFICATION_ATTEMPTS_EXCEED:
                errorMessage = "Verification attempts exceeded.";
                break;

            case INVALID_VERIFICATION_CODE:
                errorMessage = "Invalid verification code.";
                break;

            case NUMBER_OF_ATTEMPTS_EXCEED:
                errorMessage = "Number of attempts exceeded.";
                break;

            case INVALID_LOGIN_CREDENTIALS:
                errorMessage = "Invalid login credentials";
                break;

            case EMAIL_ADDRESS_DOES_NOT_EXIST:
                errorMessage = "The email address does not exist.";
                break;

            case CURRENT_PASSWORD_INVALID:
                errorMessage = "The current password is incorrect.";
                break;

            case INVALID_PARAMETER_VALUE:
                errorMessage = "An unexpected error occurred.";
                break;

            case INVALID_CONVERSATION_ID:
                errorMessage = "Conversation not found.";
                break;

            case RECEIVER_NOT_FOUND:
                errorMessage = "An unexpected error occurred.";
                break;

            case RECEIVER_HAS_BLOCKED_YOU:
                errorMessage = "An unexpected error occurred.";
                break;

            case GROUP_NOT_FOUND:
                errorMessage = "An unexpected error occurred.";
                break;

            case USER_IN_BLOCK_LIST:
                errorMessage = "User in block list.";
                break;

            case SELF_CHAT_NOT_ALLOWED:
                errorMessage = "An unexpected error occurred.";
                break;

            // No current constant reaches this branch, because each one has a case. It matters
            // only if a constant is added without a case; the raw code string is then shown, the
            // same result as the unknown-code path above.
            default:
                errorMessage = errorCode;
                break;
        }
        return errorMessage;
    }
}
