/*
 * Sends the logout request using the inherited post data, adding no fields of its own. It then
 * broadcasts "actionLogout" with the response JSON as a string, leaving it out when the response
 * is null.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;

public class LogoutService extends BaseIntentService
{
  private final static String NAME = "LogoutService";
  private final static String LOG_TAG = NAME;

  public LogoutService()
  {
    super(NAME);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    super.onHandleIntent(intent);
    JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));

    onPostExecute(data);
  }

  @Override
  void onPostExecute(JSONArray data) { sendBroadcast(data); }

  @Override
  void sendBroadcast(JSONArray data)
  {
    Intent intent = new Intent("actionLogout");
    if (data != null) intent.putExtra("data", data.toString());
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }
}
