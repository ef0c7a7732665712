/*
 * Sends edits to a preset message to the server and broadcasts the reply locally on
 * actionPresetMessage. onHandleIntent walks the extras in a fixed order: message ID, receiver ID,
 * date time, reminder, message text and the optional colour format. It adds each one to postData
 * and throws on the first required one that is missing, zero or empty. The request is built with
 * prepareHttpPostObjectForSetPresetMessage rather than prepareHttpPostObject. onPostExecute toasts
 * success or the server error, shows a generic toast if reading the reply throws, and always
 * broadcasts.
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
 * Edit preset message
 */
public class EditPresetMessage extends BaseIntentService {
    /**
     * Parameters
     */
    public static final String EXTRA_MESSAGE_ID = "extraMessageID";
    public static final String EXTRA_RECEIVER_ID = "extraReceiverID";
    public static final String EXTRA_DATE_TIME = "extraDateTime";
    public static final String EXTRA_REMINDER = "extraReminder";
    public static final String EXTRA_REMINDER_DATE_TIME = "extraRemiderDateTime";
    public static final String EXTRA_MESSAGE = "extraMessage";
    public static final String EXTRA_COLOR_FORMAT = "extraColorFormat";

    public static final String NAME = "EditPresetMessage";

    public EditPresetMessage() {
        super(NAME);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent bi = new Intent("actionPresetMessage");
        if (data != null) {
            bi.putExtra("data", data.toString());
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        //Extras
        if (intent.hasExtra(EXTRA_MESSAGE_ID)) {
            // Zero counts as unset for both IDs, since getLongExtra also yields 0 when the extra
            // was stored with another type.
            long mid = intent.getLongExtra(EXTRA_MESSAGE_ID, 0L);
            if (mid == 0L) {
                throw new RuntimeException(EXTRA_MESSAGE_ID + " cannot be 0");
            }
            addToPostData(getString(R.string.wsp_message_id), Long.toString(mid));
        } else {
            throw new RuntimeException(EXTRA_MESSAGE_ID + " not set");
        }

        if (intent.hasExtra(EXTRA_RECEIVER_ID)) {
            long rid = intent.getLongExtra(EXTRA_RECEIVER_ID, 0L);
            if (rid == 0L) {
                throw new RuntimeException(EXTRA_RECEIVER_ID + " cannot be 0");
            }
            addToPostData(getString(R.string.wsp_receiver_id), Long.toString(rid));
        } else {
            throw new RuntimeException(EXTRA_RECEIVER_ID + " not set");
        }

        if (intent.hasExtra(EXTRA_DATE_TIME)) {
            long dt = intent.getLongExtra(EXTRA_DATE_TIME, 0L);
            if (dt == 0L) {
                throw new RuntimeException(EXTRA_DATE_TIME + " cannot be 0");
            }
            // Posted after integer division by 1000, which drops the remainder, so 12345 is sent
            // as 12. A value from 1 to 999 passes the zero check but is sent as 0.
            addToPostData(getString(R.string.wsp_date_time), Long.toString(dt / 1000L));
        } else {
            throw new RuntimeException(EXTRA_DATE_TIME + " not set");
        }

        if (intent.hasExtra(EXTRA_REMINDER)) {
            // The reminder flag is posted before its date is checked. Only the value 1 requires a
            // reminder date time. Any other value, such as 0 or 2, posts that key with an empty
            // value instead, through the three-argument addToPostData.
            int r = intent.getIntExtra(EXTRA_REMINDER, 0);
            addToPostData(getString(R.string.wsp_reminder), Integer.toString(r));
            if (r == 1) {
                if (intent.hasExtra(EXTRA_REMINDER_DATE_TIME)) {
                    long rt = intent.getLongExtra(EXTRA_REMINDER_DATE_TIME, 0L);
                    if (rt == 0L) {
                        throw new RuntimeException(EXTRA_REMINDER_DATE_TIME + " cannot be 0");
                    }
                    // Divided by 1000 the same way as the message date time, so a value below 1000
                    // is sent as 0.
                    addToPostData(getString(R.string.wsp_reminder_date_time), Long.toString(rt / 1000L));
                } else {
                    throw new RuntimeException(EXTRA_REMINDER_DATE_TIME + " not set");
                }
            } else {
                addToPostData(getString(R.string.wsp_reminder_date_time), "", true);
            }
        } else {
            throw new RuntimeException(EXTRA_REMINDER + " not set");
        }

        if (intent.hasExtra(EXTRA_MESSAGE)) {
            // Empty text throws before anything is sent. Text made only of spaces is not empty and
            // passes.
            if (intent.getStringExtra(EXTRA_MESSAGE).isEmpty()) {
                throw new RuntimeException(EXTRA_MESSAGE + " cannot be empty");
            } else {
                addToPostData(getString(R.string.wsp_message), intent.getStringExtra(EXTRA_MESSAGE));
            }
        } else {
            throw new RuntimeException(EXTRA_MESSAGE + " not set");
        }

        // Colour format is the only optional extra; when it is absent, its key is simply not
        // posted.
        if (intent.hasExtra(EXTRA_COLOR_FORMAT)) {
            addToPostData(getString(R.string.wsp_message_colour_format), intent.getStringExtra(EXTRA_COLOR_FORMAT), true);
        }

        onPostExecute(downloadAndParseJSON(prepareHttpPostObjectForSetPresetMessage(postData)));
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    showToast("Preset message updated.");
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                // Both exception types are printed and answered with the same generic toast, and
                // the broadcast below still goes out.
                e.printStackTrace();
                showToast("An unexpected error occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("An unexpected error occurred.");
            }
        }

        sendBroadcast(data);

    }
}
