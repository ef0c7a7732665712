/*
 * Asks the server to resend the verification code, posting postData without adding any fields of
 * its own, then toasts the outcome and broadcasts the reply locally under
 * "actionResendVerifyCode".
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An service to resend verify code.
 */
public class ResendVerifyCodeService extends BaseIntentService {

    private static final String NAME = "ResendVerifyCodeService";

    public ResendVerifyCodeService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // The request runs synchronously on the service's worker thread, so onPostExecute runs
        // only after the reply has arrived or failed.
        JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
        onPostExecute(data);
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    showToast("Resent verification code.");
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The broadcast goes out whether or not the request succeeded; a null reply leaves out the
        // "data" extra.
        sendBroadcast(data);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent broadcast = new Intent("actionResendVerifyCode");
        if (data != null) {
            broadcast.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
