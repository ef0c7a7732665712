/*
 * Saves a scheduled preset message for a receiver. onHandleIntent checks and posts the receiver
 * ID, send time, reminder flag and reminder time, message text and an optional colour format. It
 * then sends them through prepareHttpPostObjectForSetPresetMessage rather than
 * prepareHttpPostObject. onPostExecute toasts the outcome, including a generic error toast when
 * the reply cannot be read, and the reply is broadcast locally as "actionSetPresetMessage".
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
 * An service to send preset message.
 * <p/>
 * Need the following data:
 * 1. Receiver ID
 * 2. Date and time
 * 3. Reminder
 * 4. Reminder Date and time
 * 5. Message
 * 6. Color format
 */
public class SetPresetMessageService extends BaseIntentService {

    public static final String EXTRA_RECEIVER_ID = "extraReceiverID";
    public static final String EXTRA_DATE_TIME = "extraDateTime";
    public static final String EXTRA_REMINDER = "extraReminder";
    public static final String EXTRA_REMINDER_DATE_TIME = "extraRemiderDateTime";
    public static final String EXTRA_MESSAGE = "extraMessage";
    public static final String EXTRA_COLOR_FORMAT = "extraColorFormat";

    public static final String NAME = "SetPresetMessageService";

    public SetPresetMessageService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (!intent.hasExtra(EXTRA_RECEIVER_ID)) {
            throw new RuntimeException("extraReceiverID not set");
        }
        long receiverID = intent.getLongExtra(EXTRA_RECEIVER_ID, 0);
        if (receiverID == 0)
            throw new RuntimeException("extraReceiverID cannot be 0");
        addToPostData(getString(R.string.wsp_receiver_id), Long.toString(receiverID));

        if (!intent.hasExtra(EXTRA_DATE_TIME)) {
            throw new RuntimeException("extraDateTime not set");
        }
        // Times arrive in milliseconds and are posted as whole seconds; integer division drops the
        // remainder, so 90500 ms is sent as "90".
        long dateTime = intent.getLongExtra(EXTRA_DATE_TIME, 0);
        if (dateTime == 0)
            throw new RuntimeException("extraDateTime cannot be 0");
        addToPostData(getString(R.string.wsp_date_time), Long.toString(dateTime / 1000));

        if (!intent.hasExtra(EXTRA_REMINDER)) {
            throw new RuntimeException("extraReminder not set");
        }
        int reminder = intent.getIntExtra(EXTRA_REMINDER, 0);
        addToPostData(getString(R.string.wsp_reminder), Integer.toString(reminder));

        // Only a reminder value of exactly 1 requires a reminder time. Any other value, 0
        // included, posts an empty reminder time instead, so the field is present in every
        // request.
        if (reminder == 1) {
            if (!intent.hasExtra(EXTRA_REMINDER_DATE_TIME)) {
                throw new RuntimeException("extraRemiderDateTime not set");
            }
            long reminderDateTime = intent.getLongExtra(EXTRA_REMINDER_DATE_TIME, 0);
            if (reminderDateTime == 0)
                throw new RuntimeException("extraRemiderDateTime cannot be 0");
            addToPostData(getString(R.string.wsp_reminder_date_time), Long.toString(reminderDateTime / 1000));
        } else {
            addToPostData(getString(R.string.wsp_reminder_date_time), "", true);
        }

        if (!intent.hasExtra(EXTRA_MESSAGE)) {
            throw new RuntimeException("extraMessage not set");
        }
        // The message must be non-empty; a missing extra is already caught by the check above.
        if (intent.getStringExtra(EXTRA_MESSAGE).isEmpty()) {
            throw new RuntimeException("extraMessage cannot be empty");
        }
        addToPostData(getString(R.string.wsp_message), intent.getStringExtra(EXTRA_MESSAGE));

        // The colour format is optional and is left out of the post entirely when the extra is
        // absent.
        if (intent.hasExtra(EXTRA_COLOR_FORMAT)) {
            addToPostData(getString(R.string.wsp_message_colour_format), intent.getStringExtra(EXTRA_COLOR_FORMAT), true);
        }

        JSONArray data = downloadAndParseJSON(prepareHttpPostObjectForSetPresetMessage(postData));
        onPostExecute(data);
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    showToast("Preset message successfully saved.");
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // A reply that fails to parse also shows a generic error toast before the
                // broadcast.
                showToast("An unexpected error occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("An unexpected error occurred.");
            }
        }
        sendBroadcast(data);
    }

    @Override
    void sendBroadcast(JSONArray data) {
        Intent broadcast = new Intent("actionSetPresetMessage");
        if (data != null) {
            broadcast.putExtra("data", data.toString());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
