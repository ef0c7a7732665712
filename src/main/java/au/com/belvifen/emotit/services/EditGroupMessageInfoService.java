/*
 * Sends a group's new name and member ID list to the server and broadcasts the reply locally on
 * actionEditGroupMessageInfo. onHandleIntent checks the three extras in order, adds each to
 * postData, and throws on the first one that is missing or invalid, so no request is sent with
 * partial data. onPostExecute shows a success toast at most once per process, tracked in a static
 * flag, and an error toast on failure. It always broadcasts.
 */
package au.com.belvifen.emotit.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Edit group message info
 * edits the group message info on the server
 */
public class EditGroupMessageInfoService extends BaseIntentService {
    /**
     * Static, so it is shared by every instance of this service in the process. After the first
     * successful update, no later success shows a toast until the process restarts. Failures never
     * set it.
     */
    private static boolean toastShown = false;
    /**
     * Parameters
     */
    public static final String EXTRA_GROUP_ID = "extraGroupID";
    public static final String EXTRA_GROUP_NAME = "extraGroupName";
    public static final String EXTRA_GROUP_MEMBER_ID_LIST = "extraGroupMemberIDList";

    public static final String NAME = "EditGroupMessageInfoService";

    public EditGroupMessageInfoService() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent bi = new Intent("actionEditGroupMessageInfo");
        if (data != null) {
            bi.putExtra("data", data.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_GROUP_ID)) {
            // Only a group ID of 0 throws here. The check has no else branch, so any other value,
            // negative ones included, is posted.
            long id = intent.getLongExtra(EXTRA_GROUP_ID, 0l);
            if (id == 0l) {
                throw new RuntimeException(EXTRA_GROUP_ID + " cannot be 0");
            }
            addToPostData(getString(R.string.wsp_group_id), Long.toString(id));
        } else {
            throw new RuntimeException(EXTRA_GROUP_ID + " not set");
        }

        if (intent.hasExtra(EXTRA_GROUP_NAME)) {
            // The name is only checked for presence, so an empty name is posted.
            addToPostData(getString(R.string.wsp_group_name), intent.getStringExtra(EXTRA_GROUP_NAME));
        } else {
            throw new RuntimeException(EXTRA_GROUP_NAME + " not set");
        }

        if (intent.hasExtra(EXTRA_GROUP_MEMBER_ID_LIST)) {
            // The member list arrives as one string and is posted unchanged; only an empty string
            // is rejected.
            String mil = intent.getStringExtra(EXTRA_GROUP_MEMBER_ID_LIST);
            if (mil.isEmpty()) {
                throw new RuntimeException(EXTRA_GROUP_MEMBER_ID_LIST + " cannot be empty");
            } else {
                addToPostData(getString(R.string.wsp_group_member_id_list), mil);
            }
        } else {
            throw new RuntimeException(EXTRA_GROUP_MEMBER_ID_LIST + " not set");
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObject(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    if (!toastShown) {
                        showToast("Group successfully updated.");
                    }
                    // Set on every success, whether or not the toast was shown this time.
                    toastShown = true;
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
}
