/*
 * Registers a new account by posting the email, password, phone number and push token taken from
 * the starting Intent, then reading the JSON reply. onHandleIntent builds the post data, runs the
 * request on the service's worker thread and hands the reply to onPostExecute. On success the
 * returned user record and access token go into the shared preferences through saveToPreferences;
 * on failure the server's error is shown as a toast. Either way sendBroadcast notifies local
 * listeners under "actionRegisterUser".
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
import org.json.JSONObject;

/**
 * An service to register a user.
 * <p/>
 * Need the following data:
 * 1. Email
 * 2. Password
 * 3. User phone number
 * 4. Push token
 */
public class RegisterUserService extends BaseIntentService {

    public static final String EXTRA_EMAIL = "extraEmail";
    public static final String EXTRA_PASSWORD = "extraPassword";
    public static final String EXTRA_USER_PHONE_NUMBER = "extraUserPhoneNumber";
    public static final String EXTRA_PUSH_TOKEN = "extraPushToken";

    private static final String NAME = "RegisterUserService";

    public RegisterUserService() {
        super(NAME);
    }

    /**
     * Stores the user fields under fixed local keys, while the JSON keys come from string
     * resources. Because apply() is the last step inside the try, a missing or mistyped field
     * throws before it, and then none of the values, the token included, is saved.
     */
    private void saveToPreferences(JSONObject user, String accessToken) {

        SharedPreferences preferences = Helper.getPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        try {
            editor.putLong("user_id", user.getLong(getString(R.string.wsp_user_id)));
            editor.putString("email", user.getString(getString(R.string.wsp_email)));
            editor.putString("user_phone_number", user.getString(getString(R.string.wsp_user_phone_number)));
            editor.putInt("is_verify", user.getInt(getString(R.string.wsp_is_verify)));
            editor.putInt("verify_attempts", user.getInt(getString(R.string.wsp_verifiy_attempts)));
            editor.putInt("emot_type", user.getInt(getString(R.string.wsp_emot_type)));
            editor.putString("profile_picture", user.getString(getString(R.string.wsp_profile_picture)));
            editor.putString("profile_picture_thumb", user.getString(getString(R.string.wsp_profile_picture_thumb)));
            // The token comes from the result object rather than the user object, so the caller
            // passes it in separately.
            editor.putString("access_token", accessToken);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // Each extra is checked just before it is added, so a missing one throws after the earlier
        // fields are already in postData but before any request is made.
        if (!intent.hasExtra(EXTRA_EMAIL)) {
            throw new RuntimeException("extraEmail not set");
        }
        addToPostData(getString(R.string.wsp_email), intent.getStringExtra(EXTRA_EMAIL));

        if (!intent.hasExtra(EXTRA_PASSWORD)) {
            throw new RuntimeException("extraPassword not set");
        }
        addToPostData(getString(R.string.wsp_password), intent.getStringExtra(EXTRA_PASSWORD));

        if (!intent.hasExtra(EXTRA_USER_PHONE_NUMBER)) {
            throw new RuntimeException("extraUserPhoneNumber not set");
        }
        addToPostData(getString(R.string.wsp_user_phone_number), intent.getStringExtra(EXTRA_USER_PHONE_NUMBER));

        if (!intent.hasExtra(EXTRA_PUSH_TOKEN)) {
            throw new RuntimeException("extraPushToken not set");
        }
        addToPostData(getString(R.string.wsp_push_token), intent.getStringExtra(EXTRA_PUSH_TOKEN));

        JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
        onPostExecute(data);
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    // A JSONException here skips saving entirely, but the broadcast below still
                    // goes out.
                    saveToPreferences(GetJSONHelper.getResultJSONObject(data).getJSONObject(getString(R.string.wsp_user)), GetJSONHelper.getResultJSONObject(data).getString(getString(R.string.wsp_access_token)));
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sent for success, server error and null reply alike, so receivers must inspect the
        // "data" extra to tell them apart.
        sendBroadcast(data);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent broadcast = new Intent("actionRegisterUser");
        // With a null reply the broadcast carries no "data" extra, so a receiver's getStringExtra
        // returns null.
        if (data != null) {
            broadcast.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
