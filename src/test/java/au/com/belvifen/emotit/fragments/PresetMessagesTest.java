/*
 * Tests the preset message list and editor through the main screen. start creates a receiver B who
 * is in the sender's phone book as Bob Seven, then logs the sender A in; every test calls it first
 * because the fields are set there. Presets are made either on the server with preset, as if from
 * another device, or through the editor with add, pickContact, pickSendTime, write and save.
 * Results are checked on the list rows and on what getPresetMessages returns. The server takes
 * times in whole seconds, so every Calendar is divided by 1000.
 */
package au.com.belvifen.emotit.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.AddPresetMessageActivity;
import au.com.belvifen.emotit.activities.MainActivity;
import au.com.belvifen.emotit.objects.PresetMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Preset messages: list, add, edit, delete, and the reminder before one is sent. */
@RunWith(RobolectricTestRunner.class)
public class PresetMessagesTest
{
	private Host _host;
	/**
	 * A's access token, returned by newUser and used for every direct server call.
	 */
	private String _token;
	private MainActivity _main;
	/**
	 * B's user_id, read from a login as B and used as the receiver of presets made on the server.
	 */
	private long _receiverId;

	@Test
	public void listShowsEachPresetSentOrPendingUnderTheContactsName() throws Exception
	{
		start("list7", "+61412370001", "+61412370002");
		openPresets();
		TextView status = (TextView) _main.findViewById(R.id.textViewUIStatus);
		assertEquals("You have no preset messages.", status.getText().toString());
		// A preset at the current time counts as sent; one for tomorrow stays pending.
		Calendar now = Calendar.getInstance(), tomorrow = tomorrowAt(10);
		preset("Now", now, null);
		preset("Later", tomorrow, null);
		// The presets were made on the server after the list loaded, so leaving the list and
		// opening it again makes it reload.
		menu(0);
		openPresets();
		assertEquals(2, list().getCount());
		assertEquals("Bob Seven", text(row(0), R.id.textViewContactName));
		// Icons are compared by the drawable resource they were created from.
		assertEquals(R.drawable.ic_sent_preset_message, icon(row(0)));
		assertEquals(R.drawable.ic_pending_preset_message, icon(row(1)));
		assertEquals(shown("dd - MM - yyyy , h:mm a", tomorrow), text(row(1), R.id.textViewTimestamp));
		assertFalse(status.isShown());
	}

	@Test
	public void addedPresetIsListedPendingWithItsDateAndStoredAsTheAppSendsIt() throws Exception
	{
		start("add7", "+61412370011", "+61412370012");
		openPresets();
		Calendar tomorrow = tomorrowAt(10);
		AddPresetMessageActivity editor = add();
		pickContact(editor, "Bob");
		pickSendTime(editor, tomorrow);
		// Turning the reminder on enables its own date and time; 9:00 the same day is one hour
		// before the 10:00 send time.
		editor.findViewById(R.id.toggleButtonReminder).performClick();
		pickDate(editor, R.id.textViewReminderDate, tomorrow);
		pickTime(editor, R.id.textViewReminderTime, 9, 0);
		// Characters 13 to 17 of Good morning love are the word love.
		write(editor, "Good morning love", 13, 17);
		save(editor);

		assertEquals(1, list().getCount());
		assertEquals("Bob Seven", text(row(0), R.id.textViewContactName));
		assertEquals(R.drawable.ic_pending_preset_message, icon(row(0)));
		assertEquals(shown("dd - MM - yyyy , h:mm a", tomorrow), text(row(0), R.id.textViewTimestamp));
		JSONObject stored = Host.call("getPresetMessages", _token).getJSONArray("preset_messages").getJSONObject(0);
		assertEquals("Good morning love", stored.getString("message_text"));
		assertEquals(tomorrow.getTimeInMillis() / 1000, stored.getLong("preset_timestamp"));
		// The reminder is stored 3600 seconds, one hour, before the send time.
		assertEquals(tomorrow.getTimeInMillis() / 1000 - 3600, stored.getLong("reminder_timestamp"));
		// The colour format begins with the start and length of the coloured span, 13 and 4 here.
		assertTrue(stored.getString("message_colour_format").startsWith("13,4,"));
	}

	@Test
	public void editedTextIsListedAndStoredWithItsColours() throws Exception
	{
		start("edit7", "+61412370021", "+61412370022");
		// The colour string must come back unchanged after the text grows, as the last check
		// shows.
		preset("Hello there", tomorrowAt(10), null, "0,5,2");
		openPresets();
		list().performItemClick(row(0), 0, 0);
		_host.run();
		AddPresetMessageActivity editor = _host.front(AddPresetMessageActivity.class);
		EditText message = (EditText) editor.findViewById(R.id.editTextMessage);
		assertEquals("Hello there", message.getText().toString());
		message.append(" again");
		save(editor);

		assertEquals("Hello there again", ((PresetMessage) list().getItemAtPosition(0)).getText());
		JSONObject stored = Host.call("getPresetMessages", _token).getJSONArray("preset_messages").getJSONObject(0);
		assertEquals("Hello there again", stored.getString("message_text"));
		assertEquals("0,5,2", stored.getString("message_colour_format"));
	}

	@Test
	public void longPressAndYesDeletesFromListAndServer() throws Exception
	{
		start("del7", "+61412370031", "+61412370032");
		preset("Bye", tomorrowAt(10), null);
		openPresets();
		list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0);
		_host.run();
		// The delete warning is found by its fragment tag and confirmed with Yes.
		_main.getFragmentManager().findFragmentByTag("DeletePresetMessageWarningDialog").getView()
				.findViewById(R.id.buttonYes).performClick();
		_host.until(() -> list().getCount() == 0);
		assertEquals("You have no preset messages.", text(_main.getWindow().getDecorView(), R.id.textViewUIStatus));
		// The preset is gone from the server as well as from the list.
		assertNoPresets();
	}

	@Test
	public void reminderPushShowsDialogOverAnyScreenAndYesOpensThePresetInTheEditor() throws Exception
	{
		start("remind7", "+61412370041", "+61412370042");
		Calendar tomorrow = tomorrowAt(10);
		long id = preset("Happy birthday", tomorrow, tomorrowAt(9));
		openPresets();
		Bundle push = new Bundle();
		push.putString("msg", "Reminder: the system will send your preset message to +61412370042 in an hour.");
		push.putString("action", "preset_reminder");
		push.putString("actionId", String.valueOf(id));
		// A reminder push carries its message text, the preset_reminder action and the preset id
		// as actionId.
		_host.deliverGcm(push);
		View dialog = _main.getFragmentManager().findFragmentByTag("ReminderDialog").getView();
		assertEquals(push.getString("msg"), text(dialog, R.id.textViewMessage));
		// No only closes the dialog; the same push is then delivered again while the editor is in
		// front.
		dialog.findViewById(R.id.buttonNo).performClick();
		_host.run();

		AddPresetMessageActivity other = add();
		_host.deliverGcm(push);
		other.getFragmentManager().findFragmentByTag("ReminderDialog").getView().findViewById(R.id.buttonYes).performClick();
		_host.run();
		AddPresetMessageActivity editor = _host.front(AddPresetMessageActivity.class);
		// Yes opens a new editor for the preset named in the push, not the editor already open.
		assertTrue(editor != other);
		assertEquals("Happy birthday", text(editor.getWindow().getDecorView(), R.id.editTextMessage));
		assertEquals(shown("h:mm a", tomorrow), text(editor.getWindow().getDecorView(), R.id.textViewTime));
	}

	@Test
	public void invalidPresetShowsItsErrorAndSendsNothing() throws Exception
	{
		start("invalid7", "+61412370051", "+61412370052");
		openPresets();
		AddPresetMessageActivity editor = add();
		TextView to = (TextView) editor.findViewById(R.id.editTextContactName);
		EditText message = (EditText) editor.findViewById(R.id.editTextMessage);
		// With an empty form, the contact error is expected first.
		saveFails(editor);
		assertEquals("Please select a contact.", String.valueOf(to.getError()));

		pickContact(editor, "Bob");
		pickSendTime(editor, tomorrowAt(10));
		saveFails(editor);
		assertEquals("Message cannot be empty.", String.valueOf(message.getError()));

		message.setText("Too late");
		// tomorrowAt(-24) is today at midnight, already past, so the picker refuses it straight
		// away with a toast.
		pickSendTime(editor, tomorrowAt(-24));
		assertEquals("Please set a valid time", toast());
		saveFails(editor);

		pickSendTime(editor, tomorrowAt(10));
		editor.findViewById(R.id.toggleButtonReminder).performClick();
		pickDate(editor, R.id.textViewReminderDate, tomorrowAt(10));
		// A reminder at 11:00 falls after the 10:00 send time, so the reminder time stays empty
		// and the save is refused.
		pickTime(editor, R.id.textViewReminderTime, 11, 0);
		assertEquals("", text(editor.getWindow().getDecorView(), R.id.textViewReminderTime));
		saveFails(editor);
		assertNoPresets();
	}

	@Test
	public void dateAfterARefusedSaveKeepsTheLocalTime() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// The zone is fixed so the test depends on local time, and it is restored in finally so
		// later tests run in the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		try
		{
			start("zone7", "+61412370071", "+61412370072");
			openPresets();
			AddPresetMessageActivity editor = add();
			pickContact(editor, "Bob");
			Calendar at = tomorrowAt(8);
			pickSendTime(editor, at);
			((EditText) editor.findViewById(R.id.editTextMessage)).setText("Breakfast?");
			// Logging out on the server makes the save fail, so the editor stays in front.
			Host.call("logOut", Helper.getAccessToken(_host.app));
			editor.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
			_host.run();
			assertEquals(editor, _host.front());
			// After the refused save, changing the date must keep the picked hour of 8:00 local
			// time.
			at.add(Calendar.DAY_OF_MONTH, 1);
			pickDate(editor, R.id.textViewDate, at);
			assertEquals(shown("h:mm a", at), text(editor.getWindow().getDecorView(), R.id.textViewTime));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void sentPresetIsReadOnlyAndEditingOneDeletedElsewhereShowsTheError() throws Exception
	{
		start("gone7", "+61412370061", "+61412370062");
		preset("Sent", Calendar.getInstance(), null);
		long gone = preset("Gone", tomorrowAt(10), null);
		openPresets();
		list().performItemClick(row(0), 0, 0);
		_host.run();
		AddPresetMessageActivity editor = _host.front(AddPresetMessageActivity.class);
		// A sent preset opens read-only: the text field is disabled and the editor offers no
		// options menu.
		assertFalse(editor.findViewById(R.id.editTextMessage).isEnabled());
		assertFalse(editor.onCreateOptionsMenu(new RoboMenu(editor)));
		editor.onBackPressed();
		_host.until(() -> _host.front() == _main);

		// Row 1 is the pending preset named Gone, which is deleted on the server while its editor
		// is open.
		list().performItemClick(row(1), 1, 1);
		_host.run();
		editor = _host.front(AddPresetMessageActivity.class);
		Host.call("deletePresetMessage", _token, "message_id", String.valueOf(gone));
		((EditText) editor.findViewById(R.id.editTextMessage)).setText("Still there?");
		save(editor);
		assertEquals("An unexpected error occurred.", toast());
		// The failed save leaves the list holding both presets.
		assertEquals(1, list().getCount());
	}

	// ---- the user's steps

	/** B is a user and in A's phone book; A logs in on this device. */
	private void start(String name, String phoneA, String phoneB) throws Exception
	{
		Host.newUser(name + "-b@example.com", "secret1", phoneB);
		// Logging in as B gives B's user_id; the push token is just a placeholder string.
		_receiverId = Host.call("loginUser", null, "email", name + "-b@example.com", "password", "secret1", "push_token", "b")
				.getJSONObject("user").getLong("user_id");
		_token = Host.newUser(name + "-a@example.com", "secret1", phoneA);
		_host = new Host();
		// A local form of B's number goes into the phone book, so +61412370002 becomes 0412370002.
		_host.addDeviceContact("Bob Seven", "0" + phoneB.substring(3));
		_host.logIn(name + "-a@example.com", "secret1");
		_main = _host.front(MainActivity.class);
	}

	/** A preset to B that A made on another device; returns its id. */
	private long preset(String text, Calendar at, Calendar reminder) throws Exception
	{
		return preset(text, at, reminder, "");
	}

	private long preset(String text, Calendar at, Calendar reminder, String colours) throws Exception
	{
		// Without a reminder, the reminder flag is 0 and its time is empty.
		Host.call("setPresetMessage", _token, "receiver_id", String.valueOf(_receiverId), "date_time", String.valueOf(at.getTimeInMillis() / 1000),
				"reminder", reminder == null ? "0" : "1", "reminder_date_time", reminder == null ? "" : String.valueOf(reminder.getTimeInMillis() / 1000),
				"message", text, "message_colour_format", colours);
		JSONArray all = Host.call("getPresetMessages", _token).getJSONArray("preset_messages");
		// The newest preset is taken to be the last one in the returned array.
		return all.getJSONObject(all.length() - 1).getLong("message_id");
	}

	private void menu(int row)
	{
		((ListView) _main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, row, row);
		_host.run();
	}

	private void openPresets()
	{
		menu(1);
	}

	private AddPresetMessageActivity add()
	{
		// The add action is sent as a selected options menu item, the same route as the toolbar
		// action.
		_main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.actionAddPresetMessage));
		_host.run();
		return _host.front(AddPresetMessageActivity.class);
	}

	/** Types part of the name and taps the first suggestion. */
	private void pickContact(AddPresetMessageActivity editor, String typed)
	{
		AutoCompleteTextView to = (AutoCompleteTextView) editor.findViewById(R.id.editTextContactName);
		to.setText(typed);
		_host.run();
		to.showDropDown();
		_host.run();
		// Committing completion 0 picks the first suggestion in the drop-down.
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
		_host.run();
	}

	private void pickSendTime(AddPresetMessageActivity editor, Calendar at)
	{
		pickDate(editor, R.id.textViewDate, at);
		pickTime(editor, R.id.textViewTime, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
	}

	private void pickDate(AddPresetMessageActivity editor, int id, Calendar day)
	{
		editor.findViewById(id).performClick();
		// The picker opened by the click is the latest dialog; it is set, then confirmed with its
		// positive button.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		_host.run();
	}

	private void pickTime(AddPresetMessageActivity editor, int id, int hour, int minute)
	{
		editor.findViewById(id).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		_host.run();
	}

	/** Types the text and colours the words from start to end with the first emot of the bar. */
	private void write(AddPresetMessageActivity editor, String text, int start, int end)
	{
		EditText message = (EditText) editor.findViewById(R.id.editTextMessage);
		message.setText(text);
		message.setSelection(start, end);
		// The custom selection callback's EmotIt item opens the emot bar, whose first cell colours
		// the selection before OK closes it.
		message.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.actionEmotIt));
		_host.run();
		View bar = editor.getFragmentManager().findFragmentByTag("BarEmotitDialog").getView();
		((TableRow) ((TableLayout) bar.findViewById(R.id.tableLayout1)).getChildAt(0)).getChildAt(0).performClick();
		bar.findViewById(R.id.buttonOK).performClick();
		_host.run();
	}

	/** Save is refused with the toast, and the screen stays. */
	private void saveFails(AddPresetMessageActivity editor)
	{
		// Reset so that a toast from an earlier step cannot satisfy the check; every refused save
		// in these tests is expected to show this toast.
		ShadowToast.reset();
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		_host.run();
		assertEquals("Please set a valid time", toast());
		assertEquals(editor, _host.front());
	}

	private void assertNoPresets() throws Exception
	{
		try
		{
			Host.call("getPresetMessages", _token);
			fail("the server holds a preset");
		}
		catch (IllegalStateException e)
		{
			assertEquals("REQUESTED_DATA_DOES_NOT_EXIST", e.getMessage());
		}
	}

	/** Saves, and returns when the screen has closed and the list is in front again. */
	private void save(AddPresetMessageActivity editor)
	{
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		// Waits until the main screen is in front, then runs the list's reload before the caller
		// reads it.
		_host.until(() -> _host.front() == _main);
		_host.run();
	}

	private ListView list()
	{
		return (ListView) _main.findViewById(R.id.listViewPresetMessages);
	}

	private View row(int position)
	{
		ListView list = list();
		// Builds a fresh row from the adapter, so rows can be checked even when not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Tomorrow at the hour; a negative hour counts back from tomorrow's midnight. */
	private static Calendar tomorrowAt(int hour)
	{
		Calendar c = Calendar.getInstance();
		// The hour is set to 0 and then added, so a negative hour rolls back over midnight: 10
		// gives tomorrow at 10:00, -24 gives today at 00:00.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.add(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** A time as the app shows it. */
	private static String shown(String pattern, Calendar at)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(at.getTime());
	}

	private static String text(View in, int id)
	{
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private static int icon(View row)
	{
		// Reads the resource id the row's image drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	private static String toast()
	{
		Toast toast = ShadowToast.getLatestToast();
		// Returns null when no toast was shown; otherwise it reads the text from the toast's
		// custom view.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textViewToast)).getText().toString();
	}
}
