/*
 * Logs a user in by posting email, password and push token to the server. On success it stores the
 * returned user profile and access token in shared preferences. onHandleIntent fills postData,
 * sends it and hands the parsed JSON to onPostExecute. onPostExecute either saves the data or
 * shows an error toast, and then broadcasts "actionLoginUser" in every case.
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

public class LoginService extends BaseIntentService
{
  private final static String NAME = "LoginService";
  public final static String EXTRA_EMAIL = "extraEmail";
  public final static String EXTRA_PASSWORD = "extraPassword";
  public final static String EXTRA_PUSH_TOKEN = "extraPushToken";
  private final static String LOG_TAG = NAME;

  public LoginService()
  {
    super(NAME);
  }

  /**
   * Copies the user fields and the access token into preferences. apply() is reached only if every
   * field is present and of the right type; a JSONException on any one of them skips it, so none
   * of the values are stored.
   */
  private void saveToPreferences(JSONObject user, String accessToken)
  {
    SharedPreferences prefs = Helper.getPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();

    try
    {
      editor.putLong("user_id", user.getLong(getString(R.string.wsp_user_id)));
      editor.putString("email", user.getString(getString(R.string.wsp_email)));
      editor.putString("user_phone_number", user.getString(getString(R.string.wsp_user_phone_number)));
      editor.putInt("is_verify", user.getInt(getString(R.string.wsp_is_verify)));
      editor.putInt("emot_type", user.getInt(getString(R.string.wsp_emot_type)));
      editor.putString("profile_picture", user.getString(getString(R.string.wsp_profile_picture)));
      editor.putString("profile_picture_thumb", user.getString(getString(R.string.wsp_profile_picture_thumb)));
      editor.putString("access_token", accessToken);

      editor.apply();
    }
    catch (JSONException e) { e.printStackTrace(); }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    JSONArray data;

    // The base class handling runs before the login fields are added to postData.
    super.onHandleIntent(intent);

    // All three extras are required; a missing one throws RuntimeException before any request is
    // made.
    if (intent.hasExtra(EXTRA_EMAIL))
      addToPostData(getString(R.string.wsp_email), intent.getStringExtra(EXTRA_EMAIL));
    else throw new RuntimeException("extraEmail not set");

    if (intent.hasExtra(EXTRA_PASSWORD))
      addToPostData(getString(R.string.wsp_password), intent.getStringExtra(EXTRA_PASSWORD));
    else throw new RuntimeException("extraPassword not set");

    if (intent.hasExtra(EXTRA_PUSH_TOKEN))
      addToPostData(getString(R.string.wsp_push_token), intent.getStringExtra(EXTRA_PUSH_TOKEN));
    else
      throw new RuntimeException("extraPushToken not set");

    data = downloadAndParseJSON(prepareHttpPostObject(postData));
    onPostExecute(data);
  }

  @Override
  void onPostExecute(JSONArray data)
  {
    // A null response skips parsing but still falls through to the broadcast below.
    if (!dataIsNull(data)) try
    {
      if (GetJSONHelper.isSuccessful(data))
        saveToPreferences(GetJSONHelper.getResultJSONObject(data).getJSONObject(getString(R.string.wsp_user)),
                          GetJSONHelper.getResultJSONObject(data).getString(getString(R.string.wsp_access_token)));
      else
      {
        String error = GetJSONHelper.getError(data);
        showToast(ErrorMessage.showErrorMessage(error));
      }
    }
    catch (NullPointerException e) { e.printStackTrace(); }
    catch (JSONException e) { e.printStackTrace(); }

    // Sent on success, on failure and on null data, so listeners have to inspect the "data" extra
    // themselves.
    sendBroadcast(data);
  }

  @Override
  void sendBroadcast(JSONArray data)
  {
    Intent intent = new Intent("actionLoginUser");
    // The "data" extra is absent when the response was null.
    if (data != null) intent.putExtra("data", data.toString());
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }
}
