package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Creating a group chat from the contacts screen's "New group". */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupChatActivityTest
{
	/**
	 * Registers "&lt;tag&gt;-0@example.com", who uses this device, and at the next phone numbers the others
	 * named, whom the phone book holds under those names; returns their access tokens, this user's first.
	 */
	static String[] users(Host host, String tag, int phone, String... names) throws Exception
	{
		String[] tokens = new String[names.length + 1];
		for (int i = 0; i <= names.length; i++)
		{
			tokens[i] = Host.newUser(tag + "-" + i + "@example.com", "secret1", String.format("+61412346%03d", phone + i));
			if (i > 0)
				host.addDeviceContact(names[i - 1], String.format("0412 346 %03d", phone + i));
		}
		return tokens;
	}

	static void logIn(Host host, String tag) throws Exception
	{
		host.logIn(tag + "-0@example.com", "secret1");
	}

	/** From the conversations screen: contacts, New group. */
	static CreateGroupChatActivity newGroup(Host host)
	{
		host.front(MainActivity.class).findViewById(R.id.imageButtonCompose).performClick();
		host.until(() -> host.front() instanceof ContactsActivity);
		host.front().findViewById(R.id.buttonNewGroup).performClick();
		host.until(() -> host.front() instanceof CreateGroupChatActivity);
		return host.front(CreateGroupChatActivity.class);
	}

	/** Taps these rows of the contact picker that the screen opens, and Save. */
	static void pick(Host host, Runnable open, int... rows)
	{
		open.run();
		host.until(() -> host.front() instanceof ContactsSelectableActivity);
		ListView contacts = host.front().findViewById(R.id.listViewContacts);
		for (int row : rows)
			contacts.performItemClick(null, row, row);
		host.front().onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		host.until(() -> !(host.front() instanceof ContactsSelectableActivity));
	}

	/** Taps the group picture, takes one from the camera or the gallery (that option's button) and crops it. */
	static void picture(Host host, Activity screen, int option)
	{
		screen.findViewById(R.id.imageViewGroupPicture).performClick();
		host.run();
		DialogFragment options = (DialogFragment) screen.getFragmentManager().findFragmentByTag("AddDisplayPictureOptionsDialog");
		options.getDialog().findViewById(option).performClick();
		host.until(() -> host.front() instanceof CropImageActivity);
		host.front().findViewById(R.id.buttonCrop).performClick();
		host.until(() -> host.front() == screen);
	}

	/**
	 * Names the group, picks the rows (phone-book order, each under its letter's header), adds a picture
	 * unless the option is 0, and taps Create.
	 */
	static ChatActivity create(Host host, String name, int option, int... rows)
	{
		CreateGroupChatActivity create = newGroup(host);
		((EditText) create.findViewById(R.id.editTextGroupName)).setText(name);
		pick(host, () -> create.findViewById(R.id.textView1).performClick(), rows);
		if (option != 0)
			picture(host, create, option);
		create.findViewById(R.id.buttonCreate).performClick();
		host.until(() -> host.front() instanceof ChatActivity);
		return host.front(ChatActivity.class);
	}

	static String toast()
	{
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToast)).getText().toString();
	}

	/** Fails unless the server has no conversation for that user. */
	static void noConversations(String token) throws Exception
	{
		try
		{
			Host.call("getConversations", token, "limit", "100", "offset", "0");
			fail("a conversation exists");
		}
		catch (IllegalStateException e)
		{
			assertEquals("REQUESTED_DATA_DOES_NOT_EXIST", e.getMessage());
		}
	}

	@Test
	public void createsTeamWithTwoContactsWithoutAndWithAPicture() throws Exception
	{
		Host host = new Host();
		String[] users = users(host, "create", 1, "Bob Brown", "Cat Cole");
		logIn(host, "create");
		ChatActivity chat = create(host, "Team", 0, 1, 3);
		assertEquals("Team", chat.getActionBar().getTitle().toString());
		assertEquals("Group successfully created.", toast());
		chat.onBackPressed();
		host.until(() -> host.front() instanceof ContactsActivity);
		host.front().onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		assertEquals("Team", create(host, "Team", R.id.buttonTakePhoto, 1, 3).getActionBar().getTitle().toString());

		// Cat is in both, with the admin and Bob; the newer one has the picture
		JSONArray groups = Host.call("getConversations", users[2], "limit", "100", "offset", "0").getJSONArray("conversation_list");
		assertEquals(2, groups.length());
		for (int i = 0; i < 2; i++)
		{
			JSONObject info = Host.call("getGroupMessageInfo", users[2], "group_id", groups.getJSONObject(i).getString("conversation_id"));
			assertEquals("Team " + GroupInfoActivityTest.id("create", 0) + " [+61412346001, +61412346002, +61412346003] " + (i == 0),
					info.getJSONObject("group_info").getString("group_name") + " " + info.getJSONObject("group_info").getLong("creater_id")
					+ " " + GroupInfoActivityTest.phones(info) + " " + !info.getJSONObject("group_info").getString("group_picture").isEmpty());
		}
	}

	@Test
	public void noNameOrNoParticipantShowsItsErrorAndSendsNothing() throws Exception
	{
		Host host = new Host();
		String[] users = users(host, "invalid", 10, "Bob Brown");
		logIn(host, "invalid");
		CreateGroupChatActivity create = newGroup(host);
		EditText name = create.findViewById(R.id.editTextGroupName);
		name.setText("Team");
		create.findViewById(R.id.buttonCreate).performClick();
		assertEquals("The minimum number of participants should be 1.", toast());
		pick(host, () -> create.findViewById(R.id.textView1).performClick(), 1);
		name.setText("  ");
		create.findViewById(R.id.buttonCreate).performClick();
		assertEquals("Group name cannot be empty.", name.getError().toString());
		// Bob picked again is Bob unpicked: no participant left
		name.setText("Team");
		pick(host, () -> create.findViewById(R.id.textView1).performClick(), 1);
		ShadowToast.reset();
		create.findViewById(R.id.buttonCreate).performClick();
		assertEquals("The minimum number of participants should be 1.", toast());
		host.run();
		assertEquals(create, host.front());
		noConversations(users[1]);
	}
}
