/*
 * Sends the chosen emot type setting to the web service. It reports the outcome with an error
 * toast on failure and a local broadcast with action actionChangeSettings. The broadcast carries
 * the reply under the data extra only when a reply was parsed.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeSettingsService extends BaseIntentService {
    public static final String EXTRA_EMOT_TYPE = "extraEmotType";
    public static final String NAME = "ChangeSettingsService";


    public ChangeSettingsService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // The extra is required. Its int value is sent as text, so 3 is posted as "3".
        if (!intent.hasExtra(EXTRA_EMOT_TYPE)) {
            throw new RuntimeException("extraEmotType not set");
        }

        addToPostData(getString(R.string.wsp_emot_type), Integer.toString(intent.getIntExtra(EXTRA_EMOT_TYPE, 0)));
        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray jsonArray) {
        // dataIsNull already announces null replies, so here only server-reported failures get the
        // error toast.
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
        // Listeners receive this action even when the request failed. A missing data extra marks a
        // reply that could not be obtained or parsed.
        Intent intent = new Intent("actionChangeSettings");

        if (jsonArray != null) {
            intent.putExtra(EXTRA_DATA, jsonArray.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
