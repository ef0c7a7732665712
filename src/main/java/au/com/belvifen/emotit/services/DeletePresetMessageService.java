/*
 * Asks the server to delete one preset message by ID and broadcasts the reply locally on
 * actionDeletePresetMessage. onHandleIntent posts the ID and passes the parsed reply to
 * onPostExecute. onPostExecute shows a success, server-error or generic-error toast and then
 * always broadcasts.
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
 * Delete preset message
 */
public class DeletePresetMessageService extends BaseIntentService {
    /**
     * Parameters
     */
    public static final String EXTRA_MESSAGE_ID = "extraMessageID";

    public static final String NAME = "DeletePresetMessageService";

    public DeletePresetMessageService() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        // Listeners get the reply as JSON text under data, or no data extra when the reply is
        // null.
        Intent bi = new Intent("actionDeletePresetMessage");
        if (data != null) {
            bi.putExtra("data", data.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_MESSAGE_ID)) {
            // Only the extra's presence is checked. Its value is read with a default of 0 and
            // posted as decimal text with no further test.
            addToPostData(getString(R.string.wsp_message_id), Long.toString(intent.getLongExtra(EXTRA_MESSAGE_ID, 0l)));
        } else {
            throw new RuntimeException(EXTRA_MESSAGE_ID + " not set");
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    showToast("Preset message deleted.");
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                showToast("An unexpected error occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("An unexpected error occurred.");
            }
        }

        sendBroadcast(data);

    }
}
