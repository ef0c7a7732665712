package au.com.belvifen.emotit.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pusher.client.channel.PrivateChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.ChatPeer;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Message;

import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.create;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.logIn;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.noConversations;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.pick;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.picture;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.toast;
import static au.com.belvifen.emotit.activities.CreateGroupChatActivityTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's info screen, opened from its chat: the admin's edits, a participant leaving, deleting the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest
{
	/** Bob on another device, where a test listens on the group's channel */
	private ChatPeer _other;
	/**
	 * Set by admin, member, or the test itself before any helper uses it.
	 */
	private Host host;
	/**
	 * The group's open chat; saves, adds and removals on the info screen return to it.
	 */
	private ChatActivity chat;

	@After
	public void hangUp()
	{
		// Only tests that listened set _other; JUnit runs this after every test, passed or failed.
		if (_other != null)
			_other.hangUp();
	}

	/** Taps the chat's "Group Info" action-bar item. */
	static GroupInfoActivity openInfo(Host host, ChatActivity chat)
	{
		// A listener on the send button is taken as the chat being ready before its action items
		// are searched.
		host.until(() -> chat.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		ArrayList<View> items = new ArrayList<>();
		// The item is found by its content description anywhere in the window; items.get(0) throws
		// if none matches.
		chat.getWindow().getDecorView().findViewsWithText(items, "Group Info", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		items.get(0).performClick();
		// Also waits for linearLayout1 to be shown, so tests read a loaded screen.
		host.until(() -> host.front() instanceof GroupInfoActivity && host.front().findViewById(R.id.linearLayout1).isShown());
		return host.front(GroupInfoActivity.class);
	}

	/** The participant rows as shown: name, and "x" when the row can be removed. */
	static String rows(GroupInfoActivity info)
	{
		ListView list = info.findViewById(R.id.listViewParticipants);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
		{
			// Building each row from the adapter with no recycled view counts rows off screen too.
			View row = list.getAdapter().getView(i, null, list);
			View remove = row.findViewById(R.id.imageButtonRemove);
			// " x" is added whenever the row has an imageButtonRemove view at all, whatever its
			// visibility.
			rows.add(((TextView) row.findViewById(R.id.textViewParticipantName)).getText() + (remove != null ? " x" : ""));
		}
		// For example "[You, Bob Brown x, Cat Cole x]".
		return rows.toString();
	}

	/** The group's info as a member sees it through the web service. */
	static JSONObject group(String token) throws Exception
	{
		// Takes the first of up to 100 conversations, so the token's user must have this group as
		// its first conversation.
		JSONArray list = Host.call("getConversations", token, "limit", "100", "offset", "0").getJSONArray("conversation_list");
		return Host.call("getGroupMessageInfo", token, "group_id", list.getJSONObject(0).getString("conversation_id"));
	}

	/**
	 * The participants' phone numbers in the order the server lists them, for example
	 * "[+61412346051, +61412346052]".
	 */
	static String phones(JSONObject group) throws Exception
	{
		JSONArray people = group.getJSONArray("group_participants");
		List<String> phones = new ArrayList<>();
		for (int i = 0; i < people.length(); i++)
			phones.add(people.getJSONObject(i).getString("user_phone_number"));
		return phones.toString();
	}

	static long id(String tag, int user) throws Exception
	{
		return Host.call("loginUser", null, "email", tag + "-" + user + "@example.com", "password", "secret1", "push_token", "t").getJSONObject("user").getLong("user_id");
	}

	/** This device's user, with Bob and Cat (and more) in the phone book, creates "Team" with Bob and Cat. */
	private String[] admin(String tag, int phone, String... more) throws Exception
	{
		host = new Host();
		// Bob and Cat become users 1 and 2 and extra names follow from 3; the returned tokens are
		// indexed the same, with this device's user at 0.
		List<String> names = new ArrayList<>(Arrays.asList("Bob Brown", "Cat Cole"));
		names.addAll(Arrays.asList(more));
		String[] tokens = users(host, tag, phone, names.toArray(new String[0]));
		logIn(host, tag);
		chat = create(host, "Team", 0, 1, 3);
		return tokens;
	}

	/** Bob (user 1) creates "Team" with this device's user and Cat; this user opens it from the conversations. */
	private String[] member(String tag, int phone) throws Exception
	{
		host = new Host();
		String[] tokens = users(host, tag, phone, "Bob Brown", "Cat Cole");
		// Bob creates the group with user 0 and Cat (user 2), so this device's user is a
		// participant, not the admin.
		Host.call("createGroup", tokens[1], "group_name", "Team", "group_member_id_list", id(tag, 0) + "," + id(tag, 2));
		logIn(host, tag);
		ListView list = host.front().findViewById(R.id.listViewConversations);
		// Waits for exactly one conversation, the new group, before clicking row 0.
		host.until(() -> list.isShown() && list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		host.until(() -> host.front() instanceof ChatActivity);
		chat = host.front(ChatActivity.class);
		return tokens;
	}

	@Test
	public void infoListsTheParticipants() throws Exception
	{
		admin("info", 20);
		GroupInfoActivity info = openInfo(host, chat);
		assertEquals("Team", ((EditText) info.findViewById(R.id.editTextGroupName)).getText().toString());
		// The admin's own row reads "You" with no remove button; every other participant can be
		// removed.
		assertEquals("[You, Bob Brown x, Cat Cole x]", rows(info));
		assertEquals("Delete & Leave Group", ((TextView) info.findViewById(R.id.buttonLeave)).getText().toString());
	}

	@Test
	public void adminRenamesTheGroupAndTheChatTitleFollows() throws Exception
	{
		String[] users = admin("rename", 25);
		GroupInfoActivity info = openInfo(host, chat);
		((EditText) info.findViewById(R.id.editTextGroupName)).setText("Team B");
		// Saves through the options item directly rather than the action bar view.
		info.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		host.until(() -> host.front() == chat);
		assertEquals("Team B", chat.getActionBar().getTitle().toString());
		// Read through Bob's token, so the new name is checked on the server and not only on this
		// screen.
		assertEquals("Team B", group(users[1]).getJSONObject("group_info").getString("group_name"));
	}

	@Test
	public void aBlankNameIsNotSentFromSaveNorFromTheKeyboard() throws Exception
	{
		String[] users = admin("blank", 60);
		GroupInfoActivity info = openInfo(host, chat);
		EditText name = info.findViewById(R.id.editTextGroupName);
		// Whitespace only must count as blank.
		name.setText("  ");
		info.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		assertEquals("Group name cannot be empty.", name.getError().toString());
		// Cleared so the next assertion proves the keyboard's send action sets the error again.
		name.setError(null);
		name.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("Group name cannot be empty.", name.getError().toString());
		host.run();
		// Still on the info screen after running pending work, and the server keeps "Team".
		assertEquals(info, host.front());
		assertEquals("Team", group(users[1]).getJSONObject("group_info").getString("group_name"));
	}

	@Test
	public void adminAddsAParticipantFromContacts() throws Exception
	{
		String[] users = admin("add", 30, "Dan Dale");
		GroupInfoActivity info = openInfo(host, chat);
		// textView1 is the admin's add-participant entry; a participant does not see it.
		pick(host, () -> info.findViewById(R.id.textView1).performClick(), 5);
		host.until(() -> host.front() == chat);
		// Read through Dan's token (users[3]): the server has all four numbers, 30 to 33.
		assertEquals("[+61412346030, +61412346031, +61412346032, +61412346033]", phones(group(users[3])));
		assertEquals("[You, Bob Brown x, Cat Cole x, Dan Dale x]", rows(openInfo(host, chat)));
	}

	@Test
	public void adminRemovesAParticipantWhoIsToldThroughTheRelay() throws Exception
	{
		String[] users = admin("remove", 35);
		GroupInfoActivity info = openInfo(host, chat);
		(_other = new ChatPeer(users[1])).listen("private-group_" + group(users[1]).getJSONObject("group_info").getLong("group_id"));
		ListView list = info.findViewById(R.id.listViewParticipants);
		// Row 1 is Bob Brown, as the row list for this setup shows.
		list.getAdapter().getView(1, null, list).findViewById(R.id.imageButtonRemove).performClick();
		host.until(() -> host.front() == chat && _other.events.size() == 1);
		JSONObject told = new JSONObject(_other.events.get(0)[1]);
		// Each event is a pair of event name and JSON data, so this expects "client-action
		// remove_user " followed by Bob's user id.
		assertEquals("client-action remove_user " + id("remove", 1), _other.events.get(0)[0] + " " + told.getString("type") + " " + told.getString("userId"));
		// Through Cat's token: only users 0 and 2, numbers 35 and 37, are left.
		assertEquals("[+61412346035, +61412346037]", phones(group(users[2])));
		assertEquals("[You, Cat Cole x]", rows(openInfo(host, chat)));
	}

	@Test
	public void aRemovedMembersOpenChatClosesWithItsMessage() throws Exception
	{
		String[] users = member("removed", 40);
		host.until(() -> chat.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		JSONObject team = group(users[1]).getJSONObject("group_info");
		PrivateChannel bob = (_other = new ChatPeer(users[1])).listen("private-group_" + team.getLong("group_id"));
		// Bob takes user 0 out on the server, leaving users 1 and 2, then sends the same
		// remove_user event the admin's app sends.
		Host.call("editGroupMessageInfo", users[1], "group_id", team.getString("group_id"), "group_name", "Team",
				"group_member_id_list", id("removed", 1) + "," + id("removed", 2));
		bob.trigger("client-action", "{\"type\":\"remove_user\",\"userId\":\"" + id("removed", 0) + "\"}");
		// The removed member's open chat must close back to the main screen.
		host.until(() -> host.front() instanceof MainActivity);
		// the chat then marks the event seen, which the server refuses to a non-member ("Conversation not found.")
		assertTrue(shadowOf(host.app).getShownToasts().stream().anyMatch(t ->
				((TextView) t.getView().findViewById(R.id.textViewToast)).getText().toString().equals("You have been removed from this group.")));
	}

	@Test
	public void adminChangesThePicture() throws Exception
	{
		String[] users = admin("picture", 45);
		GroupInfoActivity info = openInfo(host, chat);
		picture(host, info, R.id.buttonChooseExisting);
		// The upload ends with this toast, so the server's URL is read only after it appears.
		host.until(() -> "Group picture successfully updated.".equals(toast()));
		String url = group(users[1]).getJSONObject("group_info").getString("group_picture");
		// Downloads the stored picture and requires it to decode with a width.
		assertTrue(url, ImageIO.read(new URL(url)).getWidth() > 0);
	}

	@Test
	public void aParticipantSeesTheInfoReadOnlyAndLeaves() throws Exception
	{
		String[] users = member("leave", 50);
		GroupInfoActivity info = openInfo(host, chat);
		// A participant sees the name as plain text, with the edit field and the add entry hidden.
		assertEquals("Team", ((TextView) info.findViewById(R.id.textViewGroupName)).getText().toString());
		assertFalse(info.findViewById(R.id.editTextGroupName).isShown());
		assertFalse(info.findViewById(R.id.textView1).isShown());
		// Bob is listed first and no row has an x, so a participant can remove nobody.
		assertEquals("[Bob Brown, You, Cat Cole]", rows(info));
		info.findViewById(R.id.buttonLeave).performClick();
		host.until(() -> ((TextView) host.front().findViewById(R.id.textViewUIStatus)).getText().toString().equals("You have no conversations."));
		// and the closed chat does not come back to the relay, where it is no longer let in
		host.run();
		assertEquals("You have left this group.", toast());
		// Through Cat's token: user 0's number is gone, leaving 51 and 52.
		assertEquals("[+61412346051, +61412346052]", phones(group(users[2])));
	}

	@Test
	public void adminDeletesTheGroupAndItLeavesTheConversationLists() throws Exception
	{
		String[] users = admin("delete", 55);
		openInfo(host, chat).findViewById(R.id.buttonLeave).performClick();
		// The admin's delete lands on the contacts screen, and back from there on the empty
		// conversation list.
		host.until(() -> host.front() instanceof ContactsActivity);
		assertEquals("You have deleted this group", toast());
		host.front().onBackPressed();
		host.until(() -> ((TextView) host.front().findViewById(R.id.textViewUIStatus)).getText().toString().equals("You have no conversations."));
		// Bob's side must lose the conversation too.
		noConversations(users[1]);
	}

	/** Back from the info after the pull to older messages (a participant removed), the chat shows the newest page again. */
	@Test
	public void theChatReloadedAfterTheInfoShowsTheNewestPage() throws Exception
	{
		host = new Host();
		String[] users = users(host, "reload", 65, "Bob Brown", "Cat Cole");
		// User 0 is the admin here, and the group exists before the app logs in.
		Host.call("createGroup", users[0], "group_name", "Team", "group_member_id_list", id("reload", 1) + "," + id("reload", 2));
		String gid = group(users[1]).getJSONObject("group_info").getString("group_id");
		PrivateChannel bob = (_other = new ChatPeer(users[1])).listen("private-group_" + gid);
		// 101 messages from Bob: one more than the chat's first page of 100 checked below.
		for (int i = 1; i <= 101; i++)
			bob.trigger("client-message", new JSONObject().put("message_type", "TEXT").put("message_text", "m" + i).toString());
		// Polls the server until all 101 are stored; a failing call is rethrown as AssertionError
		// because the condition cannot throw a checked exception.
		host.until(() -> {
			try { return Host.call("getConversation", users[1], "conversation_id", gid, "limit", "1").getJSONObject("conversation").getInt("message_count") == 101; }
			catch (Exception e) { throw new AssertionError(e); }
		});
		logIn(host, "reload");
		ListView conversations = host.front().findViewById(R.id.listViewConversations);
		host.until(() -> conversations.isShown() && conversations.getCount() == 1);
		conversations.performItemClick(null, 0, 0);
		host.until(() -> host.front() instanceof ChatActivity);
		chat = host.front(ChatActivity.class);
		ListView list = chat.findViewById(R.id.listViewConversation);
		host.until(() -> list.getCount() == 100);
		// Reads SwipeRefreshLayout's private mListener and calls it directly, as a pull gesture
		// would, to load the older page.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(chat.findViewById(R.id.pullToRefresh))).onRefresh();
		// After the pull the list holds all 101 messages.
		host.until(() -> list.getCount() == 101);
		GroupInfoActivity info = openInfo(host, chat);
		ListView people = info.findViewById(R.id.listViewParticipants);
		// Removing a participant sends the info screen back to the chat.
		people.getAdapter().getView(2, null, people).findViewById(R.id.imageButtonRemove).performClick();
		// The chat must drop back to 100 rows with m101 last at position 99, the newest page, not
		// keep the 101 it had.
		host.until(() -> host.front() == chat && list.getCount() == 100 && "m101".equals(((Message) list.getItemAtPosition(99)).getText()));
	}
}
