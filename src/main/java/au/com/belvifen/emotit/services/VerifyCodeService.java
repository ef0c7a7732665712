/*
 * Submits a verification code taken from the starting Intent and, when the server reports success,
 * marks the stored account as verified. The reply, or its absence, is then broadcast locally under
 * "actionVerifyCode" so that a listening screen can react.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An service to verify a user.
 * <p/>
 * Need the following data:
 * 1. Verification code
 */
public class VerifyCodeService extends BaseIntentService {

    public static final String EXTRA_VERIFICATION_CODE = "extraVerificationCode";

    private static final String NAME = "VerifyCodeService";

    public VerifyCodeService() {
        super(NAME);
    }

    /**
     * Only the is_verify flag changes. RegisterUserService stores it under the same key, and the
     * other saved user fields are left as they were.
     */
    private void updatePreferences() {

        SharedPreferences preferences = Helper.getPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("is_verify", 1);
        editor.apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (!intent.hasExtra(EXTRA_VERIFICATION_CODE)) {
            throw new RuntimeException("extraVerificationCode not set");
        }

        // The code is posted exactly as given; no format or length is checked here.
        addToPostData(getString(R.string.wsp_verification_code), intent.getStringExtra(EXTRA_VERIFICATION_CODE));

        JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
        onPostExecute(data);
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    // A failure response leaves preferences untouched and only shows the server's
                    // error as a toast.
                    updatePreferences();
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
        Intent broadcast = new Intent("actionVerifyCode");
        if (data != null) {
            broadcast.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
