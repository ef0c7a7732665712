/*
 * Blocks or unblocks another user, identified by a conversation ID, a user ID or both, by posting
 * those IDs with an action code. onHandleIntent keeps the action code in a field so that
 * onPostExecute, which runs afterwards on the same thread, can choose the toast text. The reply is
 * then broadcast locally as "actionSetBlockingState".
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.enums.BlockState;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An service to set blocking state between two user based on user ID
 * or conversation ID.
 * <p/>
 * Need the following data:
 * 1. Conversation ID or user ID
 * 2. Conversation action
 */
public class SetBlockingStateService extends BaseIntentService {

    public static final String EXTRA_USER_ID = "extraUserID";
    public static final String EXTRA_CONVERSATION_ID = "extraConversationID";
    public static final String EXTRA_CONVERSATION_ACTION = "extraConversationAction";

    private static final String NAME = "SetBlockingStateService";

    /**
     * Set in onHandleIntent before the request and read in onPostExecute; it only holds the action
     * of the intent currently being handled.
     */
    private int _conversationAction;

    public SetBlockingStateService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // At least one ID is required; if both extras are present, both IDs are posted.
        if (!intent.hasExtra(EXTRA_CONVERSATION_ID) && !intent.hasExtra(EXTRA_USER_ID)) {
            throw new RuntimeException("extraConversationID or extraUserID not set");
        }

        if (intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            // getLongExtra returns the default 0 when the value is stored under another type, so
            // the zero check also rejects an ID put as an int.
            long conversationID = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0);
            if (conversationID == 0)
                throw new RuntimeException("extraConversationID cannot be 0");
            addToPostData(getString(R.string.wsp_conversation_id), Long.toString(conversationID));
        }

        if (intent.hasExtra(EXTRA_USER_ID)) {
            long userID = intent.getLongExtra(EXTRA_USER_ID, 0);
            if (userID == 0)
                throw new RuntimeException("extraUserID cannot be 0");
            addToPostData(getString(R.string.wsp_user_id), Long.toString(userID));
        }

        if (!intent.hasExtra(EXTRA_CONVERSATION_ACTION)) {
            throw new RuntimeException("extraConversationAction not set");
        }
        // Any int is accepted here; nothing checks it against the BlockState values.
        _conversationAction = intent.getIntExtra(EXTRA_CONVERSATION_ACTION, 0);
        addToPostData(getString(R.string.wsp_conversation_action), Integer.toString(_conversationAction));

        JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
        onPostExecute(data);
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    // Only the BLOCK code gives the blocked message; every other value, 0
                    // included, reports an unblock.
                    if (_conversationAction == BlockState.BLOCK.toInt())
                        showToast("User successfully blocked.");
                    else
                        showToast("User successfully unblocked.");
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(data);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent broadcast = new Intent("actionSetBlockingState");
        if (data != null) {
            broadcast.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
