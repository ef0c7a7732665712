/*
 * Lets the user write a message to one contact, choose a delivery date and time and an optional
 * earlier reminder, and pass the result to a background service, either as a new preset message or
 * as an edit of an existing one. onResume binds the views once and fills the contact suggestions.
 * When the launching intent names an existing message, by parcel or by database ID, onResume also
 * loads it into the form. The date and time pickers write into two Calendar fields, which isValid
 * and the two date-time checks read. onSaveSelected turns those calendars into epoch milliseconds
 * for the service intent. Results come back as local broadcasts, registered in onResume and
 * removed in onPause, and a successful one closes the screen.
 */
package au.com.belvifen.emotit.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactSuggestionsAdapter;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.extensions.EmotItAutoCompleteTextView;
import au.com.belvifen.emotit.listeners.EmotItDialogListener;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.models.PresetMessagesDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Emot;
import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.EditPresetMessage;
import au.com.belvifen.emotit.services.PresetMessagesSyncService;
import au.com.belvifen.emotit.services.SetPresetMessageService;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.CalendarHelper;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs in one of two modes. _presetMessage stays null when creating a message and holds the loaded
 * message when editing, which decides both whether the save menu appears and which service
 * onSaveSelected starts.
 */
@SuppressWarnings("UnusedParameters")
public class AddPresetMessageActivity extends BaseActivity implements View.OnClickListener, EmotItDialogListener {

    /**
     * Intent extra carrying a parcelled PresetMessage; it is checked before
     * EXTRA_PRESET_MESSAGE_ID, so when both are present the parcel wins.
     */
    public static final String EXTRA_PRESET_MESSAGE = "extraPresetMessage";
    /**
     * Intent extra carrying a long message ID that is looked up in PresetMessagesDataSource.
     */
    public static final String EXTRA_PRESET_MESSAGE_ID = "extraPresetMessageID";
    private static final String LOG_TAG = "AddPresetMessageActivity";
    /**
     * Handles the edit service's broadcast. It hides the progress bar and closes the screen for
     * any broadcast on that action, without reading its contents.
     */
    private final BaseBroadcastReceiver _editPresetMessageReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            SmoothProgressBar spb = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            spb.setVisibility(View.INVISIBLE);

            finish();
        }
    };
    /**
     * Recipient, set by a suggestion tap or when an existing message is loaded; isValid requires
     * it before any save.
     */
    private Contact _contact;
    private EmotItAutoCompleteTextView _contactNameEditText;
    private TextView _dateTextView;
    /**
     * Delivery moment, null until a date is picked or a message is loaded. A newly created one is
     * cleared first, so a date picked on its own lands at midnight local time.
     */
    private Calendar _dateCalendar;
    private TextView _timeTextView;
    private ToggleButton _reminderToggleButton;
    private TextView _reminderDateTextView;
    /**
     * Reminder moment, null until a reminder date is picked or the loaded message has a non-zero
     * reminder timestamp; its time of day comes from its own picker.
     */
    private Calendar _reminderDateCalendar;
    private TextView _reminderTimeTextView;
    private EditText _messageEditText;
    /**
     * Guards the one-time view binding in onResume, so returning to the screen keeps what the user
     * has entered.
     */
    private boolean _isInited = false;
    private PresetMessage _presetMessage;
    /**
     * Text selection range captured when the Emot it action is chosen; onOKClick and
     * onUseDefaultClick pass it to Helper.
     */
    private int _selectionStart;
    private int _selectionEnd;
    /**
     * Handles the create service's broadcast. The screen closes only when the "data" extra parses
     * as a JSON array that GetJSONHelper reports as successful; otherwise it stays open for
     * another try.
     */
    private final BaseBroadcastReceiver _setPresetMessageReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            SmoothProgressBar spb = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            spb.setVisibility(View.INVISIBLE);

            if (intent.hasExtra("data")) {
                JSONArray data = null;
                try {
                    data = new JSONArray(intent.getStringExtra("data"));

                    if (GetJSONHelper.isSuccessful(data)) {
                        finish();
                    }
                } catch (JSONException e) {
                    // A malformed payload leaves the screen open and tells the user with a toast.
                    e.printStackTrace();
                    Helper.showToast(AddPresetMessageActivity.this, "An unexpected error occurred.");
                }
            } else {
                spb.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onCancelClick() {
        // Only logs; the message text is left as it was.
        ELog.d(LOG_TAG, "cancel");
    }

    @Override
    public void onClick(View view) {
        // Routes taps from the five views that onResume registers with this listener; any other id
        // is ignored.
        switch (view.getId()) {
            case R.id.textViewDate:
                onDateClick();
                break;
            case R.id.textViewTime:
                onTimeClick();
                break;
            case R.id.toggleButtonReminder:
                onReminderToggleButtonClick();
                break;
            case R.id.textViewReminderDate:
                onReminderDateClick();
                break;
            case R.id.textViewReminderTime:
                onReminderTimeClick();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu from showing, so a message already sent offers no save
        // action. New messages and unsent ones get the menu that holds actionSave.
        boolean showActionSave = true;
        if (_presetMessage == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_emot_it_selection_type_activity, menu);
        } else if (_presetMessage != null && !_presetMessage.isPresetMessageSent()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_emot_it_selection_type_activity, menu);
        } else {
            showActionSave = false;
        }
        return showActionSave;
    }

    @Override
    public void onOKClick(Emot emot) {
        // Called back with the chosen Emot and applies it to the range saved by onEmotItClicked.
        Helper.onOKClick(_messageEditText, emot, _selectionStart, _selectionEnd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave:
                onSaveSelected();
                break;
        }
        // Returns true for every item, including items other than actionSave.
        return true;
    }

    @Override
    public void onUseDefaultClick() {
        Helper.onUseDefaultClick(_messageEditText, _selectionStart, _selectionEnd);
    }

    /**
     * Upper bound for the reminder date picker: the preset moment itself, so the reminder cannot
     * fall on a later day. Callers must first check that _dateCalendar is not null.
     */
    private long getMaxAllowedDateForReminder() {
        return _dateCalendar.getTimeInMillis();
    }

    /**
     * Lower bound for both date pickers, built from the current moment with the hour-of-day,
     * minute, second and millisecond fields cleared before the milliseconds are read.
     */
    private long getMinAllowedDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        return cal.getTimeInMillis();
    }

    private void initContactNameAutoComplete() {
        // fill auto complete text view suggestions with list of user's contacts using emot it
        ContactsDataSource cds = new ContactsDataSource(this);
        // The data source is opened and closed around a single read, so nothing stays open while
        // the screen is shown.
        cds.open();
        ArrayList<Contact> contacts = cds.readContacts();
        cds.close();

        // A null list, rather than an empty one, turns the field into a disabled three-line
        // notice; an empty list still installs the adapter.
        if (contacts != null) {
            ContactSuggestionsAdapter adapter = new ContactSuggestionsAdapter(this,
                    R.layout.item_contact_suggestions_list, contacts);
            _contactNameEditText.setAdapter(adapter);
            _contactNameEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped suggestion becomes the recipient, and its display name becomes
                    // the hint.
                    _contact = (Contact) parent.getItemAtPosition(position);
                    _contactNameEditText.setHint(_contact.displayName);
                }
            });
        } else {
            _contactNameEditText.setLines(3);
            _contactNameEditText.setEnabled(false);
            _contactNameEditText.setHint("It seems like you have no contacts who use Emot it. Try inviting some of your " +
                    "friends first.");
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one error at a
     * time. The first four set an error on the failing view; the two time checks set none, leaving
     * only the caller's toast. Example: a complete form whose preset time has already passed fails
     * the fifth check and returns false with no view error.
     */
    private boolean isValid() {
        // check each item and return result
        boolean valid = false;

        if (_contact == null) {
            _contactNameEditText.setError("Please select a contact.");
        } else if (_dateCalendar == null) {
            _dateTextView.setError("Please set the date.");
        } else if (_reminderToggleButton.isChecked() && _reminderDateCalendar == null) {
            _reminderDateTextView.setError("Please set a date and time for the reminder.");
        } else if (_messageEditText.getText().toString().trim().isEmpty()) {
            _messageEditText.setError("Message cannot be empty.");
        } else if (!isValidDateTime(_dateCalendar)) {
            // do nothing
        } else if (_reminderToggleButton.isChecked() && !(isValidDateTime(_dateCalendar) && isValidReminderDateTime
                (_reminderDateCalendar))) {
            // do nothing
        } else {
            valid = true;
        }

        return valid;
    }

    private void onDateClick() {
        // Opens a date picker that starts on today and cannot go before getMinAllowedDate.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // A newly created calendar is cleared, so its time fields read zero until the time
                // picker sets them; an existing calendar keeps its hour and minute across a new
                // date.
                if (_dateCalendar == null) {
                    _dateCalendar = Calendar.getInstance();
                    _dateCalendar.clear();
                }

                // The picker's month is zero-based, as Calendar.MONTH is, so it passes straight
                // through.
                _dateCalendar.set(y, m, d);
                _dateTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_dateCalendar,
                        "dd - MM - yyyy"));
                _timeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_dateCalendar,
                        "h:mm a"));

                // move the reminder back if it now lies after the preset date
                if (_dateCalendar.before(_reminderDateCalendar)) {
                    // Calendar.before returns false when its argument is not a Calendar, so a null
                    // reminder is left alone. The moved reminder is a clone, so later edits to one
                    // calendar do not change the other. Example: preset moved to 3 March 00:00
                    // with the reminder at 5 March 09:00 gives a reminder of 3 March 00:00.
                    _reminderDateCalendar = (Calendar) _dateCalendar.clone();
                    _reminderDateTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_reminderDateCalendar,
                            "dd - MM - yyyy"));
                    _reminderTimeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_reminderDateCalendar,
                            "h:mm a"));
                }

                // Clears the "Please set the date." error that isValid may have set.
                _dateTextView.setError(null);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dpd.getDatePicker().setMinDate(getMinAllowedDate());

        dpd.show();
    }

    private void onEmotItClicked() {
        // Saves the selection before handing off to Helper, because the later EmotItDialogListener
        // callbacks read these two fields rather than the live selection.
        _selectionStart = _messageEditText.getSelectionStart();
        _selectionEnd = _messageEditText.getSelectionEnd();

        Helper.onEmotItClicked(this);
    }

    private void onReminderDateClick() {
        // Needs the preset date first, since it bounds this picker from above.
        if (_dateCalendar != null) {
            Calendar cal = Calendar.getInstance();
            DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                    // As with the preset date, a new reminder calendar starts cleared, so its time
                    // is midnight until the reminder time picker sets it.
                    if (_reminderDateCalendar == null) {
                        _reminderDateCalendar = Calendar.getInstance();
                        _reminderDateCalendar.clear();
                    }

                    _reminderDateCalendar.set(y, m, d);
                    _reminderDateTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_reminderDateCalendar,
                            "dd - MM - yyyy"));
                    _reminderTimeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_reminderDateCalendar,
                            "h:mm a"));
                    _reminderDateTextView.setError(null);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dpd.getDatePicker().setMinDate(getMinAllowedDate());
            try {
                // If setMaxDate throws IllegalArgumentException, a toast is shown, but the picker
                // is still shown afterwards.
                dpd.getDatePicker().setMaxDate(getMaxAllowedDateForReminder());
            } catch (IllegalArgumentException e) {
                Helper.showToast(this, "Please set the reminder time.");
            }

            dpd.show();
        } else {
            Helper.showToast(this, "Please set the date.");
        }
    }

    private void onReminderTimeClick() {
        // Needs a reminder date first, because the picked hour and minute are written into that
        // calendar.
        if (_reminderDateCalendar != null) {
            Calendar cal = Calendar.getInstance();
            TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int h, int m) {
                    // The fields are set before the check, so a rejected time stays in the
                    // calendar even though the text view is cleared, and isValid later rejects it.
                    // Example: with the preset at 10:00 and the time now 08:00, a reminder of
                    // 10:30 is 30 minutes past the preset and fails.
                    _reminderDateCalendar.set(Calendar.HOUR_OF_DAY, h);
                    _reminderDateCalendar.set(Calendar.MINUTE, m);
                    if (isValidReminderDateTime(_reminderDateCalendar)) {
                        _reminderTimeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_reminderDateCalendar,
                                "h:mm a"));
                    } else {
                        //clear the time textview
                        _reminderTimeTextView.setText("");
                        Helper.showToast(AddPresetMessageActivity.this, "Please set a valid time");
                    }
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
            tpd.show();
        } else {
            Helper.showToast(this, "Please set the reminder date.");
        }
    }

    private void onReminderToggleButtonClick() {
        // Only shows or hides the reminder views and keeps the reminder calendar. isValid and the
        // intent-building code read the toggle to decide whether the reminder counts.
        if (_reminderToggleButton.isChecked()) {
            _reminderDateTextView.setVisibility(View.VISIBLE);
            _reminderTimeTextView.setVisibility(View.VISIBLE);
        } else {
            _reminderDateTextView.setVisibility(View.GONE);
            _reminderTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * For a valid form, shows the progress bar, starts the create or edit service and returns both
     * calendars to the device zone; the screen closes later from a receiver. For an invalid form
     * only a toast appears. Both paths end with a preset-message sync request.
     */
    private void onSaveSelected() {
        if (isValid()) {
            SmoothProgressBar spb = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            spb.setVisibility(View.VISIBLE);
            // The calendars use this zone while the intent is built. getTimeInMillis does not
            // depend on the zone, so the extras carry the same instants either way.
            TimeZone tz = TimeZone.getTimeZone("UTC");

            if (_dateCalendar != null) {
                // The local and UTC strings feed only the debug log; nothing below reads them.
                String localTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                        _dateCalendar.get(Calendar.YEAR),
                        _dateCalendar.get(Calendar.MONTH),
                        _dateCalendar.get(Calendar.DATE),
                        _dateCalendar.get(Calendar.HOUR_OF_DAY),
                        _dateCalendar.get(Calendar.MINUTE),
                        _dateCalendar.get(Calendar.SECOND)
                );

                ELog.d(LOG_TAG, "local time : " + localTime);

                // This switches the calendar itself to UTC until the save has been sent; it goes
                // back to the device's zone below. The instant, and so getTimeInMillis, does not
                // change.
                _dateCalendar.setTimeZone(tz);
                ELog.d(LOG_TAG, "time zone set to : " + tz.getDisplayName());
                String utcTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                        _dateCalendar.get(Calendar.YEAR),
                        _dateCalendar.get(Calendar.MONTH),
                        _dateCalendar.get(Calendar.DATE),
                        _dateCalendar.get(Calendar.HOUR_OF_DAY),
                        _dateCalendar.get(Calendar.MINUTE),
                        _dateCalendar.get(Calendar.SECOND)
                );
                ELog.d(LOG_TAG, "utc time : " + utcTime);
            }
            // Logged whenever a reminder calendar exists, even with the toggle off.
            if (_reminderDateCalendar != null) {
                String localTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                        _reminderDateCalendar.get(Calendar.YEAR),
                        _reminderDateCalendar.get(Calendar.MONTH),
                        _reminderDateCalendar.get(Calendar.DATE),
                        _reminderDateCalendar.get(Calendar.HOUR_OF_DAY),
                        _reminderDateCalendar.get(Calendar.MINUTE),
                        _reminderDateCalendar.get(Calendar.SECOND)
                );
                ELog.d(LOG_TAG, "local time : " + localTime);
                _reminderDateCalendar.setTimeZone(tz);
                String utcTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                        _reminderDateCalendar.get(Calendar.YEAR),
                        _reminderDateCalendar.get(Calendar.MONTH),
                        _reminderDateCalendar.get(Calendar.DATE),
                        _reminderDateCalendar.get(Calendar.HOUR_OF_DAY),
                        _reminderDateCalendar.get(Calendar.MINUTE),
                        _reminderDateCalendar.get(Calendar.SECOND)
                );
                ELog.d(LOG_TAG, "utc time : " + utcTime);
            }

            // With no loaded message, the save goes to SetPresetMessageService; otherwise
            // EditPresetMessage receives the same extras plus extraMessageID.
            if (_presetMessage == null) {
                Intent i = new Intent(this, SetPresetMessageService.class);
                // The colour format is built from the editable text, emots included, while
                // extraMessage holds the trimmed plain string.
                i.putExtra("extraColorFormat", Helper.parseEmots(this, _messageEditText.getText()));
                _dateCalendar.setTimeZone(tz);
                i.putExtra("extraDateTime", _dateCalendar.getTimeInMillis());
                i.putExtra("extraMessage", _messageEditText.getText().toString().trim());
                i.putExtra("extraReceiverID", _contact.userID);
                // The reminder flag is sent as 1 or 0, and the reminder time only when the flag is
                // 1. In that case isValid has already made sure the reminder calendar is not null.
                i.putExtra("extraReminder", _reminderToggleButton.isChecked() ? 1 : 0);
                if (_reminderToggleButton.isChecked()) {
                    _reminderDateCalendar.setTimeZone(tz);
                    i.putExtra("extraRemiderDateTime", _reminderDateCalendar
                            .getTimeInMillis());
                }
                i.putExtra("extraAccessToken", Helper.getAccessToken(this));
                i.putExtra("extraAction", "setPresetMessage");
                i.putExtra("extraAuthorizedOnly", true);
                i.putExtra("extraForce", 0);
                startService(i);
            } else {
                Intent i = new Intent(this, EditPresetMessage.class);
                i.putExtra("extraColorFormat", Helper.parseEmots(this, _messageEditText.getText
                        ()));
                _dateCalendar.setTimeZone(tz);
                i.putExtra("extraDateTime", _dateCalendar.getTimeInMillis());
                i.putExtra("extraMessage", _messageEditText.getText().toString().trim());
                i.putExtra("extraReceiverID", _contact.userID);
                i.putExtra("extraReminder", _reminderToggleButton.isChecked() ? 1 : 0);
                if (_reminderToggleButton.isChecked()) {
                    _reminderDateCalendar.setTimeZone(tz);
                    i.putExtra("extraRemiderDateTime", _reminderDateCalendar
                            .getTimeInMillis());
                }
                i.putExtra("extraAccessToken", Helper.getAccessToken(this));
                i.putExtra("extraAction", "editPresetMessage");
                i.putExtra("extraAuthorizedOnly", true);
                i.putExtra("extraForce", 0);
                // Identifies which stored message the edit applies to.
                i.putExtra("extraMessageID", _presetMessage.getMessageID());
                startService(i);
            }
            // Back to the device's zone, so a date or time picked after a failed save is local.
            // setTimeZone only marks the fields stale: setTimeInMillis works them out again in
            // that zone, before a picker sets some of them.
            _dateCalendar.setTimeZone(TimeZone.getDefault());
            _dateCalendar.setTimeInMillis(_dateCalendar.getTimeInMillis());
            if (_reminderDateCalendar != null) {
                _reminderDateCalendar.setTimeZone(TimeZone.getDefault());
                _reminderDateCalendar.setTimeInMillis(_reminderDateCalendar.getTimeInMillis());
            }
        } else {
            // Reached whenever isValid fails, including after it has already set a more specific
            // error on a view.
            Helper.showToast(this, "Please set a valid time");
        }
        // Runs after every save attempt, valid or not, and asks PresetMessagesSyncService for the
        // message list.
        loadPresetMessages();
    }

    private void loadPresetMessages() {
        // Requests the stored preset messages. The extras use the same access-token, action,
        // authorized-only and force layout as the save intents.
        Intent syncPresetMessages = new Intent(this, PresetMessagesSyncService.class);
        syncPresetMessages.putExtra("extraAccessToken", Helper.getAccessToken(this));
        syncPresetMessages.putExtra("extraAction", "getPresetMessages");
        syncPresetMessages.putExtra("extraAuthorizedOnly", true);
        syncPresetMessages.putExtra("extraForce", 0);
        startService(syncPresetMessages);
    }

    private void onTimeClick() {
        // Clears the shown reminder date and time before picking, while the reminder calendar
        // itself is left as it was.
        _reminderDateTextView.setText("");
        _reminderTimeTextView.setText("");
        if (_dateCalendar != null) {
            Calendar cal = Calendar.getInstance();
            TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int h, int m) {
                    // Hour and minute are written before the check, so a time in the past stays in
                    // _dateCalendar while the text view keeps its old value, and isValid then
                    // fails the save. Example: at 14:00 today, choosing 13:30 stores 13:30 and
                    // shows a toast.
                    _dateCalendar.set(Calendar.HOUR_OF_DAY, h);
                    _dateCalendar.set(Calendar.MINUTE, m);
                    if (isValidDateTime(_dateCalendar)) {
                        _timeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(_dateCalendar,
                                "h:mm a"));
                    } else {
                        Helper.showToast(AddPresetMessageActivity.this, "Please set a valid time");
                    }
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
            tpd.show();
        } else {
            Helper.showToast(this, "Please set the date.");
        }
    }

    /**
     * True only when _dateCalendar is strictly later than the moment of the call.
     */
    private boolean isValidDateTime(Calendar calendar) {
        boolean status = false;
        Calendar cal = Calendar.getInstance();
        if (_dateCalendar.after(cal)) {
            status = true;
        }
        return status;
    }

    /**
     * True when the reminder lies at or before the preset moment and at or after now; both
     * calendars must be non-null. Example: with the preset at 10:00, the reminder at 09:30 and the
     * time now 09:00, the differences are +30 and -30 minutes, so it passes. At 09:45 the second
     * difference is +15 minutes and it fails.
     */
    private boolean isValidReminderDateTime(Calendar calendar) {
        boolean status = false;
        Calendar cal = Calendar.getInstance();
        long timeDiffWithSelectTime = _dateCalendar.getTimeInMillis() - _reminderDateCalendar.getTimeInMillis();
        long timeDiffWithCurrentTime = cal.getTimeInMillis() - _reminderDateCalendar.getTimeInMillis();
        Log.e("Current  : ", "" + cal.getTime());
        Log.e("Select : ", "" + _dateCalendar.getTime());
        Log.e("Reminder :", "" + _reminderDateCalendar.getTime());
        // the reminder must lie between now and the preset date
        if (timeDiffWithSelectTime >= 0 && timeDiffWithCurrentTime <= 0) {
            status = true;
        }
        return status;
    }

    private void populatePresetMessage(PresetMessage presetMessage) {
        // A null message leaves the form untouched, and with _presetMessage null the screen
        // behaves as in create mode.
        if (presetMessage != null) {
            // fill the screen with the items from message
            ContactsDataSource cds = new ContactsDataSource(this);
            cds.open();
            try {
                // The recipient is matched by phone number after Helper.getLikePhoneNumber. When
                // no contact matches, the raw number becomes the hint and _contact stays null, so
                // a save asks the user to pick a contact.
                _contact = cds.readContact(Helper.getLikePhoneNumber(presetMessage.getReceiverNumber()));
                if (_contact != null) {
                    _contactNameEditText.setHint(_contact.displayName);
                } else {
                    _contactNameEditText.setHint(presetMessage.getReceiverNumber());
                }
            } catch (EmotItException e) {
                e.printStackTrace();
                _contactNameEditText.setHint(presetMessage.getReceiverNumber());
            }

            // Closed after the try, so the success path and the exception path both release the
            // data source.
            cds.close();

            // Rebuilt from the stored timestamp, so its time of day comes from the stored value
            // rather than midnight.
            _dateCalendar = Calendar.getInstance();
            _dateCalendar.clear();
            _dateCalendar.setTimeInMillis(presetMessage.getPresetTimestamp());
            _dateTextView.setText(CalendarHelper.getHumanFriendlyDateTime(presetMessage.getPresetTimestamp(),
                    "dd - MM - yyyy"));
            _timeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(presetMessage.getPresetTimestamp(),
                    "h:mm a"));

            // The toggle is only switched on here; a zero reminder timestamp still leaves the
            // reminder calendar null even when the flag is on.
            if (presetMessage.isReminderOn()) {
                _reminderToggleButton.setChecked(true);
                _reminderDateTextView.setVisibility(View.VISIBLE);
                _reminderTimeTextView.setVisibility(View.VISIBLE);
            }

            // A zero reminder timestamp means no reminder is stored, and the reminder calendar
            // stays null.
            if (presetMessage.getReminderTimestamp() != 0) {
                _reminderDateCalendar = Calendar.getInstance();
                _reminderDateCalendar.clear();
                _reminderDateCalendar.setTimeInMillis(presetMessage.getReminderTimestamp());
                _reminderDateTextView.setText(CalendarHelper.getHumanFriendlyDateTime(presetMessage
                        .getReminderTimestamp(), "dd - MM - yyyy"));
                _reminderTimeTextView.setText(CalendarHelper.getHumanFriendlyDateTime(presetMessage
                        .getReminderTimestamp(), "h:mm a"));
            }

            _messageEditText.setText(presetMessage.getText());

            // Stored colour formatting is applied over the plain text only when it is not empty.
            if (!presetMessage.getColorFormat().isEmpty()) {
                Helper.applyEmots(this, _messageEditText, presetMessage.getText(), presetMessage.getColorFormat());
            }

            // Reads the field rather than the argument; both callers pass _presetMessage, so the
            // two agree. A sent message locks every input, which matches the missing save menu.
            if (_presetMessage.isPresetMessageSent()) {
                _contactNameEditText.setEnabled(false);
                _dateTextView.setEnabled(false);
                _timeTextView.setEnabled(false);
                _reminderToggleButton.setEnabled(false);
                _reminderDateTextView.setEnabled(false);
                _reminderTimeTextView.setEnabled(false);
                _messageEditText.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View binding waits until onResume, which first checks the inherited authOK flag.
        setContentView(R.layout.activity_add_preset_message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are removed together, so results that arrive while the screen is paused
        // are not handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_setPresetMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_editPresetMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding runs once, and only after authOK is true; until then the view fields stay null
        // and no click handlers are attached.
        if (authOK && !_isInited) {
            _contactNameEditText = (EmotItAutoCompleteTextView) findViewById(R.id.editTextContactName);
            _dateTextView = (TextView) findViewById(R.id.textViewDate);
            _dateTextView.setOnClickListener(this);
            _timeTextView = (TextView) findViewById(R.id.textViewTime);
            _timeTextView.setOnClickListener(this);
            _reminderDateTextView = (TextView) findViewById(R.id.textViewReminderDate);
            _reminderDateTextView.setOnClickListener(this);
            _reminderTimeTextView = (TextView) findViewById(R.id.textViewReminderTime);
            _reminderTimeTextView.setOnClickListener(this);
            _messageEditText = (EditText) findViewById(R.id.editTextMessage);
            // Replaces the text selection menu with one that holds actionEmotIt, which captures
            // the selection for the emot flow.
            _messageEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.menu_context_chat_activity, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returns false to report that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    boolean itemHandled = false;
                    switch (menuItem.getItemId()) {
                        case R.id.actionEmotIt:
                            onEmotItClicked();
                            itemHandled = true;
                            break;
                    }
                    // Returns false for any item other than actionEmotIt.
                    return itemHandled;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                }
            });
            _reminderToggleButton = (ToggleButton) findViewById(R.id.toggleButtonReminder);
            _reminderToggleButton.setOnClickListener(this);

            initContactNameAutoComplete();

            // A parcelled message is used as it is; otherwise an ID is looked up in the local
            // database. With neither extra the screen stays in create mode.
            if (getIntent().hasExtra(EXTRA_PRESET_MESSAGE)) {
                getActionBar().setTitle("Edit Preset Message");
                _presetMessage = getIntent().getParcelableExtra(EXTRA_PRESET_MESSAGE);
                populatePresetMessage(_presetMessage);
            } else if (getIntent().hasExtra(EXTRA_PRESET_MESSAGE_ID)) {
                // we need to get the item from the database first
                PresetMessagesDataSource pmds = new PresetMessagesDataSource(this);
                pmds.open();

                // If the read returns null, populatePresetMessage does nothing and the screen acts
                // as in create mode.
                _presetMessage = pmds.readPresetMessage(getIntent().getLongExtra(EXTRA_PRESET_MESSAGE_ID, 0));

                pmds.close();

                populatePresetMessage(_presetMessage);
            }

            _isInited = true;
        }

        // Registered on each resume, outside the one-time block, so the receivers are active again
        // after every onPause. "actionSetPresetMessage" carries create results and
        // "actionPresetMessage" carries edit results.
        LocalBroadcastManager.getInstance(this).registerReceiver(_setPresetMessageReceiver, new IntentFilter
                ("actionSetPresetMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_editPresetMessageReceiver, new IntentFilter
                ("actionPresetMessage"));
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

    }

    @Override
    void updateUIStatus(String errorMessage) {

    }
}
