/*
 * Collects the action strings used to tag broadcasts as shared constants, so senders and receivers
 * refer to one value instead of repeating literals.
 */
package au.com.belvifen.emotit.constants;

/**
 * A class that contains constant values of the broadcast
 * actions used in EmotIT app.
 */
public class BroadcastAction
{
    /**
     * Android matches intent actions by exact string, so both sides must use the same constant.
     * All twenty values are distinct, so each one names a single action. Some values differ from
     * their field names: ACTION_EDIT_PRESET_MESSAGE holds "actionPresetMessage". Changing a value
     * therefore affects only senders and receivers that still use the old literal.
     */
    public static final String  ACTION_REGISTER_USER                = "actionRegisterUser",
                                ACTION_LOGIN_USER                   = "actionLoginUser",
                                ACTION_VERIFY_CODE                  = "actionVerifyCode",
                                ACTION_RESEND_VERIFY_CODE           = "actionResendVerifyCode",
                                ACTION_CHANGE_PASSWORD              = "actionChangePassword",
                                ACTION_CHANGE_EMAIL                 = "actionChangeEmail",
                                ACTION_CHANGE_SETTINGS              = "actionChangeSettings",
                                ACTION_DELETE_CONVERSATION          = "actionDeleteConversation",
                                ACTION_DELETE_GROUP                 = "actionDeleteGroup",
                                ACTION_FORGOT_PASSWORD              = "actionForgotPassword",
                                ACTION_SET_BLOCKING_STATE           = "actionSetBlockingState",
                                ACTION_MESSAGES_SEEN                = "actionMessagesSeen",
                                ACTION_PUSH_NOTIFICATION            = "actionPushNotification",
                                ACTION_LOGOUT                       = "actionLogout",
                                ACTION_EDIT_GROUP_MESSAGE_INFO      = "actionEditGroupMessageInfo",
                                ACTION_EDIT_PRESET_MESSAGE          = "actionPresetMessage",
                                ACTION_SET_PRESET_MESSAGE           = "actionSetPresetMessage",
                                ACTION_DELTE_PRESET_MESSAGE         = "actionDeletePresetMessage",
                                ACTION_GET_PRESET_MESSAGES          = "actionGetPresetMessages",
                                ACTION_REFRESH_PRESET_MESSAGES      = "actionRefreshPresetMessages";
}
