/*
 * Asks the server to delete one conversation, identified by its ID and type, and reports the
 * outcome as a toast and a local broadcast. onHandleIntent validates the extras and adds them to
 * postData before sending the request. It then passes the parsed reply to onPostExecute, which
 * always ends by calling sendBroadcast.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Delete conversation
 */
public class DeleteConversationService extends BaseIntentService {
    /**
     * Parameters
     */
    public static final String EXTRA_CONVERSATION_ID = "extraConversationID";
    public static final String EXTRA_CONVERSATION_TYPE = "extraConversationType";

    public static final String NAME = "DeleteConversationService";

    public DeleteConversationService() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        // Receivers of actionDeleteConversation get the raw reply JSON in the data extra. The
        // extra is absent when no reply was parsed, so receivers must handle a missing value.
        Intent bi = new Intent("actionDeleteConversation");
        if (data != null) {
            bi.putExtra("data", data.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            // getLongExtra returns the default 0 when the extra is stored under another type, for
            // example an int. Such an intent therefore fails the zero check below even though
            // hasExtra is true.
            long id = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0l);
            if (id == 0l) {
                throw new RuntimeException(EXTRA_CONVERSATION_ID + " cannot be 0");
            } else {
                addToPostData(getString(R.string.wsp_conversation_id), Long.toString(id));
            }
        } else {
            throw new RuntimeException(EXTRA_CONVERSATION_ID + " not set");
        }

        if (intent.hasExtra(EXTRA_CONVERSATION_TYPE)) {
            // Only presence is checked for the type, so an empty string is posted as it is.
            addToPostData(getString(R.string.wsp_coversation_type), intent.getStringExtra(EXTRA_CONVERSATION_TYPE));
        } else {
            throw new RuntimeException(EXTRA_CONVERSATION_TYPE + " not set");
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    showToast("Conversation successfully deleted.");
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
}
