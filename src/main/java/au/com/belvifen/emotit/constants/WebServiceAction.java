/*
 * String constants, one per action name, so every caller uses the same spelling instead of a typed
 * literal. Each value is the constant's name in camelCase, except LOGOUT (see its note). The class
 * has only static final fields, so the values are inlined wherever they are used.
 */
package au.com.belvifen.emotit.constants;

public class WebServiceAction {
    public static final String REGISTER_USER = "registerUser";
    public static final String GET_CONVERSATIONS = "getConversations";
    public static final String GET_CONVERSATION = "getConversation";
    public static final String UPLOAD_IMAGE = "uploadImage";
    public static final String CREATE_GROUP = "createGroup";
    public static final String EDIT_GROUP_MESSAGE_INFO = "editGroupMessageInfo";
    public static final String GET_GROUP_MESSAGE_INFO = "getGroupMessageInfo";
    public static final String COMPARE_CONTACTS = "compareContacts";
    public static final String AUTHENTICATION_USERS = "authenticationUsers";
    public static final String LOGIN_USER = "loginUser";
    public static final String VERIFY_CODE = "verifyCode";
    public static final String RESEND_VERIFY_CODE = "resendVerifyCode";
    public static final String INITIALIZE_SINGLE_MESSAGE = "initializeSingleMessage";
    public static final String SET_PRESET_MESSAGE = "setPresetMessage";
    public static final String GET_PRESET_MESSAGES = "getPresetMessages";
    public static final String DELETE_PRESET_MESSAGE = "deletePresetMessage";
    public static final String EDIT_PRESET_MESSAGE = "editPresetMessage";
    public static final String CHANGE_PASSWORD = "changePassword";
    public static final String CHANGE_EMAIL = "changeEmail";
    public static final String DELETE_CONVERSATION = "deleteConversation";
    public static final String DELETE_GROUP = "deleteGroup";
    public static final String CHANGE_SETTINGS = "changeSettings";
    public static final String EDIT_PROFILE_PICTURE = "editProfilePicture";
    public static final String FORGOT_PASSWORD = "forgotPassword";
    public static final String MESSAGES_SEEN = "messagesSeen";
    public static final String SET_BLOCKING_STATE = "setBlockingState";
    /**
     * The value is "logOut" with a capital O, not "logout", so any code that compares or sends it
     * must use exactly this spelling.
     */
    public static final String LOGOUT = "logOut";


}
