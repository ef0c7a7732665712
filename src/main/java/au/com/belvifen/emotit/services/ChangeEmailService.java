/*
 * Sends a request to change the account email, adding the password and the new email to the base
 * fields. On an unsuccessful reply, it shows the server's error as a toast. It then always sends a
 * local broadcast with action actionChangeEmail. When the reply reports success, the new email is
 * saved to preferences before that broadcast goes out.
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

public class ChangeEmailService extends BaseIntentService {
    public static final String EXTRA_NEW_EMAIL = "extraNewEmail";
    public static final String EXTRA_PASSWORD = "extraPassword";
    public static final String NAME = "ChangeEmailService";
    /**
     * Kept from onHandleIntent so that updatePreferences can store it after the reply arrives.
     */
    private String _newEmail;


    public ChangeEmailService() {
        super(NAME);
    }

    /**
     * Both extras are required, and a RuntimeException is thrown if either is missing. Fields are
     * added only after super has rebuilt postData.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (!intent.hasExtra(EXTRA_PASSWORD)) {
            throw new RuntimeException("extraPassword not set");
        }

        addToPostData(getString(R.string.wsp_password), intent.getStringExtra(EXTRA_PASSWORD));

        if (!intent.hasExtra(EXTRA_NEW_EMAIL)) {
            throw new RuntimeException("extraNewEmail not set");
        }

        _newEmail = intent.getStringExtra(EXTRA_NEW_EMAIL);
        addToPostData(getString(R.string.email), _newEmail);
        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray jsonArray) {
        // dataIsNull already shows a generic toast for a null reply, so only a non-null
        // unsuccessful reply shows the server's error.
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

        sendBroadcast(jsonArray);
    }

    @Override
    void sendBroadcast(JSONArray jsonArray) {
        Intent intent = new Intent("actionChangeEmail");

        if (jsonArray != null) {
            intent.putExtra(EXTRA_DATA, jsonArray.toString());

            try {
                // Preferences change only on a successful reply, and before the broadcast, so
                // receivers that read them see the new email.
                if (GetJSONHelper.isSuccessful(jsonArray)) {
                    updatePreferences();
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void updatePreferences() {
        SharedPreferences sharedPreferences = Helper.getPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.putString("email", _newEmail);
        editor.apply();
    }
}
