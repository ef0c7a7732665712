/*
 * Collects the English text of the messages shown to the user as string constants, grouped by a
 * name prefix: INF for progress and result notices, NOTI for notification texts, WAR for warnings,
 * MI for menu item labels, ERR for input and failure errors, and SYS for system-level failures.
 * Two single constants hold the invite text and the share description. The class holds wording
 * only and performs no checks or formatting itself. Several constants share identical text, so
 * changing one does not change the others.
 */
package au.com.belvifen.emotit.constants;

/**
 * Every field is a public static final String. Each declaration groups one prefix family, with a
 * single type and modifier list covering the whole comma-separated run.
 */
public class UserMessage
    {
    /**
     * Informational texts, covering both progress messages ending in an ellipsis and result
     * confirmations. Some texts repeat across constants: INF_REGISTERING and INF_IMAGE_LOADING
     * both read "Please wait...", and INF_REMOVED_FROM_GROUP matches WAR_REMOVED_FROM_GROUP.
     * Editing one of these leaves its twin unchanged, so both must be updated to keep the wording
     * consistent. Use INF_LONELY_MUCH as named: its text reports a failed message send.
     */
    public static final String  INF_NO_CONVERSATIONS                = "You have no conversations.",
                                INF_NO_PRESET_MESSAGES              = "You have no preset messages.",
                                INF_DELETING_LEAVING                = "Deleting & Leaving...",
                                INF_LEAVING                         = "Leaving...",
                                INF_UPDATING                        = "Updating...",
                                INF_PASSWORD_UPDATED                = "Password updated successfully.",
                                INF_REGISTERING                     = "Please wait...",
                                INF_LOGGING_IN                      = "Logging in...",
                                INF_VERIFYING                       = "Verifying...",
                                INF_RESENDING_VERIFICATION_CODE     = "Resending new code...",
                                INF_SENDING                         = "Sending...",
                                INF_EMAIL_UPDATED                   = "Email updated successfully.",
                                INF_PASSWORD_EMAILED                = "Password reset instructions have been emailed to you.",
                                INF_BLOCKED                         = "You have been blocked by this user.",
                                INF_SETTINGS_SAVED                  = "Settings successfully saved.",
                                INF_VERIFICATION_CODE_RESENT        = "Resent verification code.",
                                INF_EMAIL_EXIST                     = "The email address you entered is already registered in the system.",
                                INF_PASSWORD_INVALID                = "The current password is incorrect.",
                                INF_USER_IN_BLOCK_LIST              = "User in block list.",
                                INF_USER_BLOCKED                    = "User successfully blocked.",
                                INF_USER_UNBLOCKED                  = "User successfully unblocked.",
                                INF_CONVERSATION_BLOCKED            = "This conversation has been blocked.",
                                INF_CONVERSATION_UNBLOCKED          = "This conversation has been unblocked.",
                                INF_CONVERSATION_DELETED            = "Conversation successfully deleted.",
                                INF_PUSHER_CONNECTION_LOST          = "Reconnecting to chat servers...",
                                INF_INVALID_CONVERSATION_ID         = "Conversation not found.",
                                INF_NO_CONVERSATION                 = "No messages.",
                                INF_NEW_MESSAGES                    = "You have new messages",
                                INF_PICTURE_MESSAGE_RECEIVED        = "You have received an image",
                                INF_GROUP_LEFT                      = "You have left this group.",
                                INF_GROUP_DELETED                   = "You have deleted this group",
                                INF_GROUP_CREATED                   = "Group successfully created.",
                                INF_GROUP_UPDATED                   = "Group successfully updated.",
                                INF_GROUP_NOT_FOUND                 = "Group not found.",
                                INF_CREATING                        = "Creating...",
                                INF_REMOVED_FROM_GROUP              = "You have been removed from this group.",
                                INF_NO_GROUP                        = "This group has been deleted.",
                                INF_DISPLAY_PICTURE_UPDATED         = "Your profile picture has been updated",
                                INF_GROUP_PICTURE_UPDATED           = "Group picture successfully updated.",
                                INF_IMAGE_SAVED                     = "Image successfully saved.",
                                INF_LONELY_MUCH                     = "Message sending failed.",
                                INF_PRESET_MESSAGE_UPDATED          = "Preset message updated.",
                                INF_PRESET_MESSAGES_UPDATED         = "Preset messages updated.",
                                INF_PRESET_MESSAGE_DELETED          = "Preset message deleted.",
                                INF_PRESET_MESSAGE_ADDED            = "Preset message successfully saved.",
                                INF_CHAT_NOT_INITIALIZED            = "Initializing. . . Please wait. . .",
                                INF_IMAGE_LOADING                   = "Please wait...",
                                INF_NO_DEVICE_CONTACTS              = "We could not find any contacts on your device.",
                                INF_NO_EMOTIT_CONTACTS              = "It seems like you have no contacts who use Emot it. Try inviting some of your friends first.";

    /**
     * Texts for the profile picture upload. There is a title and body for the upload in progress,
     * then separate texts for completion and failure. The title and message are separate
     * constants, so any notification built from them sets each part on its own.
     */
    public static final String  NOTI_DISPLAY_PICTURE_UPLOAD_TITLE   = "Profile picture is being uploaded",
                                NOTI_DISPLAY_PICTURE_UPLOAD_MESSAGE = "Once the upload is done your profile picture will be available.",
                                NOTI_DISPLAY_PICTURE_UPLOAD_COMPLETE = "Profile picture updated successfully",
                                NOTI_DISPLAY_PICTURE_UPLOAD_FAIL = "Profile picture could not be uploaded. Please try again.";

    /**
     * Warning texts. WAR_NOT_ENOUGH_PARTICIPANTS contains a %d placeholder and is meant to be
     * filled with an integer. For example, String.format(WAR_NOT_ENOUGH_PARTICIPANTS, 3) gives
     * "The minimum number of participants should be 3."; passing a non-integer argument to that
     * format throws IllegalFormatConversionException. WAR_DATE_NOT_PICKED has the same text as
     * ERR_EMPTY_DATE.
     */
    public static final String  WAR_NO_PARTICIPANTS_SELECTED        = "You must select at least one participant.",
                                WAR_NOT_ENOUGH_PARTICIPANTS         = "The minimum number of participants should be %d.",
                                WAR_DATE_NOT_PICKED                 = "Please set the date.",
                                WAR_TIME_NOT_PICKED                 = "Please set the reminder time.",
                                WAR_REMINDER_DATE_NOT_PICKED        = "Please set the reminder date.",
                                WAR_INVALID_DATE_TIME               = "Please set a valid time",
                                WAR_PARTICIPANT_ALREADY_ADDED       = "This user is already in the group.",
                                WAR_USER_BLOCKED                    = "Unblock contact to send messages.",
                                WAR_IMAGE_SAVE_FAILED               = "Could not save the image.",
                                WAR_REMOVED_FROM_GROUP              = "You have been removed from this group.";

    /**
     * Menu item labels. MI_BLOCK and MI_UNBLOCK form a pair of opposite labels for the block
     * state.
     */
    public static final String  MI_UNBLOCK                          = "Unblock",
                                MI_BLOCK                            = "Block",
                                MI_GROUP_INFO                       = "Group Info";

    /**
     * Error texts for invalid or empty input and for failed operations. Where a text states a
     * limit, such as the six-character password or the four-digit verification code, that limit
     * exists only as wording here. Any check that enforces it must use the same number, or the
     * message will contradict the rule it reports.
     */
    public static final String  ERR_NUMBER_OF_ATTEMPTS_EXCEED      = "Number of attempts exceeded.",
                                ERR_INVALID_EMAIL                   = "Invalid email address.",
                                ERR_EMPTY_EMAIL                     = "Email address cannot be empty.",
                                ERR_INVALID_PHONE_NUMBER            = "Invalid phone number.",
                                ERR_PASSWORDS_DO_NOT_MATCH          = "The passwords do not match.",
                                ERR_INVALID_PASSWORD                = "The password should be 6 characters or more.",
                                ERR_EMPTY_MESSAGE                   = "Message cannot be empty.",
                                ERR_EMAILS_DO_NOT_MATCH             = "Email addresses do not match.",
                                ERR_INVALID_VERFICATION_CODE_LENGTH = "Verification code cannot be more than 4 digits.",
                                ERR_EMPTY_PASSWORD                  = "Password cannot be empty.",
                                ERR_EMPTY_CURRENT_EMAIL             = "Current email cannot be empty.",
                                ERR_EMPTY_NEW_EMAIL                 = "New email cannot be empty.",
                                ERR_EMPTY_CURRENT_PASSWORD          = "Current password cannot be empty.",
                                ERR_EMPTY_NEW_PASSWORD              = "New password cannot be empty.",
                                ERR_EMPTY_PHONE_NUMBER              = "Phone number cannot be empty.",
                                ERR_EMPTY_VERFIFICATION_CODE        = "Please enter the verification code.",
                                ERR_INVALID_VERFICATION_CODE        = "Invalid verification code.",
                                ERR_VERIFICATION_ATTEMPTS_EXCEED    = "Verification attempts exceeded.",
                                ERR_EMPTY_CONTACT                   = "Please select a contact.",
                                ERR_EMPTY_DATE                      = "Please set the date.",
                                ERR_EMPTY_GROUP_NAME                = "Group name cannot be empty.",
                                ERR_IMAGE_LOAD_ERROR                = "The image you selected could not be loaded.",
                                ERR_INVLAID_LOGIN_CREDENTIALS       = "Invalid login credentials",
                                ERR_GCM_REGISTRATION_FAILURE        = "Failed to register with GCM services.",
                                ERR_EXPIRED_SESSION                 = "Session expired. Please log in again.",
                                ERR_EMPTY_REMINDER_DATE             = "Please set a date and time for the reminder.";


    /**
     * SYS_NO_INTERNET and SYS_DATA_NULL carry identical text, so the user sees the same
     * connectivity message for either constant.
     */
    public static final String  SYS_NO_INTERNET                     = "Unable to process request due to a connectivity issue. Please try again later.",
                                SYS_DATA_NULL                       = "Unable to process request due to a connectivity issue. Please try again later.",
                                SYS_UNEXPECTED_ERROR                = "An unexpected error occurred.",
                                SYS_PUSHER_ERROR                    = "Unable to reach chat servers.",
                                SYS_PUSHER_AUTH_ERROR               = "Unable to authenticate this chat.";

    /**
     * Default invitation text, a plain constant offered to the user as the body of an invite.
     */
    public static final String DEF_INVITE_MESSAGE                   = "Download this unique messaging app for free! - http://messenger.example/";

    /**
     * Description text given when sharing to Facebook.
     */
    public static final String FACEBOOK_SHARE_DESCRIPTION           = "Colour your text with feelings.";
    }
