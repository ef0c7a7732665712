/*
 * Tells the server that the messages of one conversation have been seen, sending the conversation
 * ID and type. A failed response only shows a toast, and nothing is ever broadcast.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesSeenService extends BaseIntentService
{
  public static String NAME = "MessagesSeenService";
  public final static String EXTRA_CONVERSTATION_ID = "extraConverstionID";
  public final static String EXTRA_CONVERSATION_TYPE = "extraConversationType";

  public MessagesSeenService() {super(NAME);}

  @Override
  protected void onHandleIntent(Intent intent)
  {
    super.onHandleIntent(intent);

    // Both extras are required and a zero ID is rejected; a missing or zero value throws
    // RuntimeException before any request is sent.
    if (intent.hasExtra(EXTRA_CONVERSTATION_ID))
    {
      // getLongExtra returns the default 0 when the extra was stored as another type, such as int,
      // and that value then fails the zero check.
      long cid = intent.getLongExtra(EXTRA_CONVERSTATION_ID, 0);

      if (cid != 0) addToPostData(getString(R.string.wsp_conversation_id), Long.toString(cid));
      else throw new RuntimeException("extraConverstionID cannot be 0");
    }
    else throw new RuntimeException("extraConverstionID not set");

    if (intent.hasExtra(EXTRA_CONVERSATION_TYPE))
      addToPostData(getString(R.string.wsp_coversation_type), intent.getStringExtra(EXTRA_CONVERSATION_TYPE));
    else throw new RuntimeException("extraConversationType not set");

    JSONArray data = downloadAndParseJSON(prepareHttpPostObject(postData));
    onPostExecute(data);
  }

  @Override
  void onPostExecute(JSONArray data)
  {
    // Null data is skipped silently; only a non-successful response reaches the user, as a toast.
    if (!dataIsNull(data)) try
    {
      if (!GetJSONHelper.isSuccessful(data))
      {
        String error = GetJSONHelper.getError(data);
        showToast(ErrorMessage.showErrorMessage(error));
      }
    }
    catch (NullPointerException e) { e.printStackTrace(); }
    catch (JSONException e) { e.printStackTrace(); }
  }

  /**
   * Empty on purpose within this class: callers receive no result from this service.
   */
  @Override
  void sendBroadcast(JSONArray data) {}
}
