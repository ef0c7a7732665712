/*
 * Tests the emot-type setting end to end: chooseAndSave drives the side menu to the selection
 * screen, checks which radio button loaded as checked, clicks a new one or none, and saves. Each
 * test then reads emot_type back from the server by logging in through the web service, and emotIt
 * opens a chat from the compose screen, selects a word and fires Emot it, returning whichever
 * dialog fragment appeared. Each test assigns host before calling either helper, and both helpers
 * end on the main screen, so they can be called in turn.
 */
package au.com.belvifen.emotit.activities;

import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.dialogs.ChartEmotItDialog;
import au.com.belvifen.emotit.dialogs.SwipeEmotItDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How emots are picked: Settings' emot-type row, saved on the server, used by the chat's Emot it action. */
@RunWith(RobolectricTestRunner.class)
public class EmotTypeTest
{
	/**
	 * Assigned in each test once the server users exist; both helpers read it.
	 */
	private Host host;

	/** From the main screen: side menu Settings, the emot-type row (showing the stored type); picks a type (0: none) and saves it. */
	private void chooseAndSave(int stored, int radio)
	{
		MainActivity main = host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 5, 5);
		host.run();
		main.findViewById(R.id.linearLayout2).performClick();
		host.until(() -> host.front() instanceof EmotItSelectionTypeActivity);
		EmotItSelectionTypeActivity screen = host.front(EmotItSelectionTypeActivity.class);
		// Checks what the screen loaded before any click, so a wrong load fails here rather than
		// looking like a wrong save.
		assertTrue(((RadioButton) screen.findViewById(stored)).isChecked());
		// A radio of 0 skips the click, so Save runs with the loaded choice untouched.
		if (radio != 0)
			screen.findViewById(radio).performClick();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		host.run();
		// Backing out returns to the main screen, where emotIt and the next chooseAndSave start.
		screen.onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
	}

	/** Opens the chat with the contact from the compose screen and taps Emot it on a selected word. */
	private Fragment emotIt()
	{
		host.front(MainActivity.class).findViewById(R.id.imageButtonCompose).performClick();
		host.until(() -> host.front() instanceof ContactsActivity);
		ListView contacts = (ListView) host.front().findViewById(R.id.listViewContacts);
		// With one device contact added per test, row 1 opens the chat with that contact.
		contacts.performItemClick(null, 1, 1);
		// The custom selection callback is called directly below, so the wait also covers it being
		// set.
		host.until(() -> host.front() instanceof ChatActivity && ((EditText) host.front().findViewById(R.id.editTextMessage)).getCustomSelectionActionModeCallback() != null);
		ChatActivity chat = host.front(ChatActivity.class);
		EditText message = (EditText) chat.findViewById(R.id.editTextMessage);
		message.setText("so happy");
		// Selects "happy" (characters 3 to 8 of "so happy") so Emot it has a word to act on.
		message.setSelection(3, 8);
		message.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.actionEmotIt));
		host.run();
		Fragment dialog = null;
		// The result stays null if none of the tags is shown, and a later tag in the array
		// overrides an earlier one.
		for (String tag : new String[] { "BarEmotitDialog", "SwipeEmotitDialog", "ChartEmotItDialog" })
			if (chat.getFragmentManager().findFragmentByTag(tag) != null)
				dialog = chat.getFragmentManager().findFragmentByTag(tag);
		// The dialog is kept while backing out through contacts to the main screen.
		chat.onBackPressed();
		host.until(() -> host.front() instanceof ContactsActivity);
		host.front().onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		return dialog;
	}

	@Test
	public void swipeThenChartIsSavedAndPicksEmots() throws Exception
	{
		Host.newUser("emotfriend@example.com", "secret1", "+61412345811");
		Host.newUser("emottype@example.com", "secret1", "+61412345812");
		host = new Host();
		host.addDeviceContact("Friend", "+61412345811");
		host.logIn("emottype@example.com", "secret1");

		// A new user loads with Bar checked; saving Swipe must store 1 on the server, and Chart
		// below stores 2.
		chooseAndSave(R.id.radioButtonBar, R.id.radioButtonSwipe);
		assertEquals(1, Host.call("loginUser", null, "email", "emottype@example.com", "password", "secret1", "push_token", "t")
				.getJSONObject("user").getInt("emot_type"));
		assertTrue(emotIt() instanceof SwipeEmotItDialog);

		chooseAndSave(R.id.radioButtonSwipe, R.id.radioButtonChart);
		assertEquals(2, Host.call("loginUser", null, "email", "emottype@example.com", "password", "secret1", "push_token", "t")
				.getJSONObject("user").getInt("emot_type"));
		assertTrue(emotIt() instanceof ChartEmotItDialog);
	}

	@Test
	public void savingWithoutPickingKeepsTheStoredType() throws Exception
	{
		Host.newUser("emotfriend2@example.com", "secret1", "+61412345813");
		String token = Host.newUser("emotkeep@example.com", "secret1", "+61412345814");
		// Sets Chart (2) on the server before the app logs in, so the settings screen must load
		// with Chart checked.
		Host.call("changeSettings", token, "emot_type", "2");
		host = new Host();
		host.addDeviceContact("Friend", "+61412345813");
		host.logIn("emotkeep@example.com", "secret1");

		// Nothing is clicked, and the stored 2 must survive the save.
		chooseAndSave(R.id.radioButtonChart, 0);
		assertEquals(2, Host.call("loginUser", null, "email", "emotkeep@example.com", "password", "secret1", "push_token", "t")
				.getJSONObject("user").getInt("emot_type"));
		assertTrue(emotIt() instanceof ChartEmotItDialog);
	}
}
