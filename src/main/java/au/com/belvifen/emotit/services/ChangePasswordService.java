/*
 * Sends a password change request carrying the old and new passwords on top of the base fields. An
 * unsuccessful reply shows the server's error as a toast. A local broadcast with action
 * actionChangePassword follows in every case and holds the reply text under the data extra when a
 * reply was parsed.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangePasswordService extends BaseIntentService {
    public static final String EXTRA_NEW_PASSWORD = "extraNewPassword";
    public static final String EXTRA_OLD_PASSWORD = "extraOldPassword";
    public static final String NAME = "ChangePasswordService";

    public ChangePasswordService() {
        super(NAME);
    }

    /**
     * Throws RuntimeException if either password extra is missing. The new password goes under a
     * literal field name, while the old one uses a string resource.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (!intent.hasExtra(EXTRA_OLD_PASSWORD)) {
            throw new RuntimeException("extraOldPassword not set");
        }

        addToPostData(getString(R.string.wsp_old_password), intent.getStringExtra(EXTRA_OLD_PASSWORD));

        if (!intent.hasExtra(EXTRA_NEW_PASSWORD)) {
            throw new RuntimeException("extraNewPassword not set");
        }

        addToPostData("new_password", intent.getStringExtra(EXTRA_NEW_PASSWORD));

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray jsonArray) {
        // dataIsNull has already shown a toast for a null reply, so only a parsed but unsuccessful
        // reply reaches the server error toast.
        if (!dataIsNull(jsonArray)) {
            try {
                if (!GetJSONHelper.isSuccessful(jsonArray)) {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(jsonArray)));
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Runs after the null and error checks whatever their outcome, so a failed request still
        // produces a broadcast.
        sendBroadcast(jsonArray);
    }

    @Override
    void sendBroadcast(JSONArray jsonArray) {
        Intent intent = new Intent("actionChangePassword");

        if (jsonArray != null) {
            intent.putExtra(EXTRA_DATA, jsonArray.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
