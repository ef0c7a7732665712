/*
 * Asks the server to start password retrieval for one email address and broadcasts the reply
 * locally on actionForgotPassword. onHandleIntent posts the email and hands the parsed reply to
 * onPostExecute, which toasts only on failure and then always broadcasts.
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
 * Forgot password
 * initiates password retrieval for the given email
 */
public class ForgotPasswordService extends BaseIntentService {
    /**
     * Parameters
     */
    public static final String EXTRA_EMAIL = "extraEmail";

    /**
     * Private here, unlike the public NAME in the other services, so outside code cannot refer to
     * it.
     */
    private static final String NAME = "ForgotPasswordService";

    public ForgotPasswordService() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent bi = new Intent("actionForgotPassword");
        if (data != null) {
            bi.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_EMAIL)) {
            // Only presence is checked, and the address is posted without validation. A missing
            // extra throws before any request is made.
            addToPostData(getString(R.string.wsp_email), intent.getStringExtra(EXTRA_EMAIL));
        } else {
            throw new RuntimeException(EXTRA_EMAIL + " not set");
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                // A successful reply shows no toast. Exceptions are printed, and the broadcast
                // still goes out, carrying the reply or, when the reply is null, no data extra.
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
