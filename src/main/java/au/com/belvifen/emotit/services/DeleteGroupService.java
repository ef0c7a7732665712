/*
 * Asks the server to delete one group by ID and broadcasts the reply locally on actionDeleteGroup.
 * onHandleIntent requires a non-zero long group ID, posts it, and passes the parsed reply to
 * onPostExecute. onPostExecute toasts only on failure, so a successful delete produces no toast
 * here, and then it always broadcasts.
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
 * Delete group
 */
public class DeleteGroupService extends BaseIntentService {
    /**
     * Parameters
     */
    public static final String EXTRA_GROUP_ID = "extraGroupID";

    public static final String NAME = "DeleteGroupService";

    public DeleteGroupService() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent bi = new Intent("actionDeleteGroup");
        // The data extra carries the reply as JSON text and is left out when the reply is null.
        if (data != null) {
            bi.putExtra("data", data.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_GROUP_ID)) {
            // A missing extra and a zero value both throw before any request is built, so no
            // request goes out without a non-zero group ID.
            long id = intent.getLongExtra(EXTRA_GROUP_ID, 0l);
            if (id == 0l) {
                throw new RuntimeException(EXTRA_GROUP_ID + " cannot be 0");
            } else {
                addToPostData(getString(R.string.wsp_group_id), Long.toString(id));
            }
        } else {
            throw new RuntimeException(EXTRA_GROUP_ID + " not set");
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (!GetJSONHelper.isSuccessful(data)) {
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
