/*
 * Downloads the user's preset messages and mirrors them into the local PresetMessagesDataSource
 * store. A successful response replaces the whole cache, and a data-not-exist response empties it.
 * Any other error shows a toast and leaves the cache untouched. Every run ends with an
 * "actionGetPresetMessages" broadcast that carries no payload.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.PresetMessagesDataSource;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.GetJSONHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PresetMessagesSyncService extends BaseIntentService
{
  private static final String NAME = "PresetMessagesSyncService";
  private final static String LOG_TAG = NAME;

  public PresetMessagesSyncService()
  {
    super("PresetMessagesSyncService");
  }

  /**
   * Replaces the cache. Every stored preset message is deleted before the new list is written, so
   * an empty list leaves the store empty. The data source must be opened before the writes and
   * closed after them.
   */
  private void cachePresetMessages(ArrayList<PresetMessage> presetMessages)
  {
    ELog.v(LOG_TAG, "caching preset messages");
    PresetMessagesDataSource pmds = new PresetMessagesDataSource(getApplicationContext());
    pmds.open();
    pmds.deleteAll();

    if (presetMessages.size() > 0)
    {
      for (int i = 0; i < presetMessages.size(); i++) pmds.writePresetMessage(presetMessages.get(i));

      ELog.v(LOG_TAG, presetMessages.size() + " preset messages cached");
    }
    else ELog.v(LOG_TAG, "no preset messages to cache");

    pmds.close();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    super.onHandleIntent(intent);
    JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
    onPostExecute(data);
  }

  @Override
  void onPostExecute(JSONArray data)
  {
    if (!dataIsNull(data)) try
    {
      if (GetJSONHelper.isSuccessful(data))
        cachePresetMessages(Parser.parsePresetMessages(getApplicationContext(), GetJSONHelper.getResultJSONObject
            (data)));

      else
      {
        // The server reporting no data counts as an empty list, so the cache is cleared rather
        // than an error being shown.
        if (GetJSONHelper.isDataNotExist(data))
        {
          ELog.v(LOG_TAG, "no preset messages to cache");
          PresetMessagesDataSource pmds = new PresetMessagesDataSource(getApplicationContext());
          pmds.open();
          pmds.deleteAll();
          pmds.close();
        }
        else
        {
          String error = GetJSONHelper.getError(data);
          String message = ErrorMessage.showErrorMessage(error);
          showToast(message);
        }
      }
    }
    catch (NullPointerException e) { e.printStackTrace(); }
    catch (JSONException e) { e.printStackTrace(); }
    catch (EmotItException e) { e.printStackTrace(); }

    // Broadcast after every outcome, including null data and caught exceptions.
    sendBroadcast(data);

  }

  @Override
  void sendBroadcast(JSONArray data)
  {
    Intent intent = new Intent("actionGetPresetMessages");
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }
}
