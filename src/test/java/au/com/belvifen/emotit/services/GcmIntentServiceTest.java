/*
 * Drives the app through pushes from the server under Robolectric. Each test first calls
 * aliceAndBob, which signs Alice in on this device with Bob as a named contact and fills the
 * shared fields. Bob or the server then acts, and the test checks the notification held by the
 * shadow NotificationManager, what sending its content intent brings to the front, or what the
 * running app does. Every test passes a different n, so no two tests share an account or a phone
 * number.
 */
package au.com.belvifen.emotit.services;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.ChatPeer;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.AddPresetMessageActivity;
import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.MainActivity;
import au.com.belvifen.emotit.fragments.PresetMessagesFragment;
import au.com.belvifen.emotit.objects.PresetMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM pushes that the server sends, as Google's service delivers them: the notifications they show, where a tap leads, and what they do in the app. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest
{
	/**
	 * Set afresh by aliceAndBob at the start of each test.
	 */
	private Host _host;
	private ChatPeer _alice, _bob;

	/** Alice logs in on this device, where Bob is a contact; Bob has his own device. */
	private void aliceAndBob(int n) throws Exception
	{
		// For n = 1 Alice gets +61412340911 and Bob gets +61412340912.
		_alice = new ChatPeer("push-a" + n + "@example.com", "+614123409" + n + "1");
		_bob = new ChatPeer("push-b" + n + "@example.com", "+614123409" + n + "2");
		_host = new Host();
		// This is Bob's number in local form (n = 1 gives 0412 340 912), so the sync names him
		// "Bob Brown", the title the notification checks expect.
		_host.addDeviceContact("Bob Brown", "0412 340 9" + n + "2");
		_host.logIn("push-a" + n + "@example.com", "secret1");
		_host.run();
	}

	private List<Notification> notifications()
	{
		// Lists every notification the app currently has posted, as the Robolectric shadow keeps
		// them.
		return shadowOf((NotificationManager) _host.app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Waits for a notification; it is the only one. */
	private Notification shown()
	{
		// Asserting exactly one means a later push must replace the earlier notification rather
		// than add a second.
		_host.until(() -> !notifications().isEmpty());
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}

	private static String text(Notification n, String key)
	{
		// String.valueOf turns a missing extra into the text "null", so a failed check shows as a
		// string mismatch instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** Alice's preset message to Bob, sent by the server the given seconds from now, with a reminder a second from now. */
	private long preset(int seconds, boolean reminder) throws Exception
	{
		// Times go to the server in whole seconds since the epoch: preset(4, true) sends date_time
		// now+4 and reminder_date_time now+1.
		long now = System.currentTimeMillis() / 1000;
		// Calls the server as Alice, with the access token the logged-in app holds.
		Host.call("setPresetMessage", Helper.getAccessToken(_host.app), "receiver_id", String.valueOf(_bob.id), "date_time", String.valueOf(now + seconds),
				"reminder", reminder ? "1" : "0", "reminder_date_time", reminder ? String.valueOf(now + 1) : "", "message", "Happy birthday", "message_colour_format", "");
		// Takes the first preset on the list, which is the right one only because each test uses a
		// fresh account with a single preset.
		return Host.call("getPresetMessages", Helper.getAccessToken(_host.app)).getJSONArray("preset_messages").getJSONObject(0).getLong("message_id");
	}

	@Test
	public void aChatPushShowsTheSendersNameAndOpensTheChat() throws Exception
	{
		aliceAndBob(1);
		_bob.join(_alice);
		// With the app sent home, Bob's message has to show up as a notification.
		_host.home();
		_bob.say(_alice, "Hi Alice", "");
		Notification n = shown();
		assertEquals("Bob Brown", text(n, Notification.EXTRA_TITLE));
		assertEquals("Hi Alice", text(n, Notification.EXTRA_TEXT));

		// Sending the content intent is the same as tapping the notification.
		n.contentIntent.send();
		_host.until(() -> _host.front() instanceof ChatActivity);
		ChatActivity chatScreen = _host.front(ChatActivity.class);
		// The send button gets its listener only after the chat loads; a click before that would
		// send nothing.
		_host.until(() -> chatScreen.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		((EditText) chatScreen.findViewById(R.id.editTextMessage)).setText("Hi Bob");
		chatScreen.findViewById(R.id.imageButtonSendMessage).performClick();
		// Bob's events carry the text in their second element, so this waits until Alice's reply
		// reaches Bob.
		_host.until(() -> _bob.events.stream().anyMatch(e -> e[1].contains("Hi Bob")));
	}

	@Test
	public void aPicturePushShowsThePicture() throws Exception
	{
		aliceAndBob(2);
		File jpg = new File(_host.app.getCacheDir(), "sent.jpg");
		// A 64 by 48 black JPEG is enough to upload; the server's picture reference is then sent
		// as Bob's IMAGE message.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		String picture = Host.upload("uploadImage", _bob.token, "image", jpg).getString("picture");
		_bob.join(_alice);
		_host.home();
		_bob.send(_alice, "IMAGE", picture, "");
		Notification n = shown();
		assertEquals("Bob Brown", text(n, Notification.EXTRA_TITLE));
		assertEquals("You have received an image", text(n, Notification.EXTRA_TEXT));
		// EXTRA_TEMPLATE holds the class name of the style, which shows the big-picture layout was
		// used.
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void inTheAppAReminderAsksAndAPresetSentRefreshesThePresets() throws Exception
	{
		aliceAndBob(3);
		MainActivity main = _host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 1, 1);
		_host.run();
		ListView presets = main.findViewById(R.id.listViewPresetMessages);
		long preset = preset(4, true);

		_host.until(() -> main.getFragmentManager().findFragmentByTag("ReminderDialog") != null);
		DialogFragment reminder = (DialogFragment) main.getFragmentManager().findFragmentByTag("ReminderDialog");
		assertEquals("The system will send your preset message \"Happy birthday\" in 1 minute.",
				((TextView) reminder.getDialog().findViewById(R.id.textViewMessage)).getText().toString());

		// Waits for the list to show its single preset marked as sent; then Bob's copy of the
		// conversation must hold the text.
		_host.until(() -> presets.getAdapter() != null && presets.getCount() == 1 && ((PresetMessage) presets.getItemAtPosition(0)).isPresetMessageSent());
		assertTrue(Host.call("initializeSingleMessage", _bob.token, "receiver_id", String.valueOf(_alice.id)).toString().contains("Happy birthday"));

		// Answering yes opens the preset editor with the id of the preset the reminder was about.
		reminder.getDialog().findViewById(R.id.buttonYes).performClick();
		_host.until(() -> _host.front() instanceof AddPresetMessageActivity);
		assertEquals(preset, _host.front().getIntent().getLongExtra("extraPresetMessageID", 0));
	}

	@Test
	public void aDeleteGroupPushClosesTheOpenGroupChat() throws Exception
	{
		aliceAndBob(4);
		long group = Host.call("createGroup", _bob.token, "group_name", "Footy", "group_member_id_list", String.valueOf(_alice.id))
				.getJSONObject("conversation").getLong("conversation_id");
		MainActivity main = _host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 3, 3);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 0, 0);
		_host.run();
		ListView list = main.findViewById(R.id.listViewConversations);
		// Waits for the group, the only conversation, to appear in the list before opening it.
		_host.until(() -> list.isShown() && list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		_host.until(() -> _host.front() instanceof ChatActivity);
		_host.run();

		// Bob deletes the group while Alice has its chat open, and the push must bring the main
		// screen back to the front.
		Host.call("deleteGroup", _bob.token, "group_id", String.valueOf(group));
		_host.until(() -> _host.front() instanceof MainActivity);
	}

	@Test
	public void aRemovedMemberIsToldWhoRemovedHim() throws Exception
	{
		aliceAndBob(9);
		long group = Host.call("createGroup", _bob.token, "group_name", "Footy", "group_member_id_list", String.valueOf(_alice.id))
				.getJSONObject("conversation").getLong("conversation_id");
		_host.home();
		// An empty member list removes Alice, the only member Bob added.
		Host.call("editGroupMessageInfo", _bob.token, "group_id", String.valueOf(group), "group_name", "Footy", "group_member_id_list", "");
		Notification n = shown();
		assertEquals("Bob Brown", text(n, Notification.EXTRA_TITLE));
		assertEquals("Bob Brown has removed you from the group Footy", text(n, Notification.EXTRA_TEXT));
		n.contentIntent.send();
		_host.until(() -> _host.front() instanceof MainActivity);
	}

	@Test
	public void aPresetDeliveredNotificationOpensThePresetList() throws Exception
	{
		aliceAndBob(5);
		_host.home();
		// The preset is due now and has no reminder, so only the delivered notice should appear.
		preset(0, false);
		Notification n = shown();
		assertEquals("EmotIt", text(n, Notification.EXTRA_TITLE));
		assertEquals("The preset message has been sent to Bob Brown", text(n, Notification.EXTRA_TEXT));
		n.contentIntent.send();
		_host.run();
		MainActivity main = _host.front(MainActivity.class);
		// Tapping the notice must open the main screen with the preset list in its content area
		// and the matching title.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof PresetMessagesFragment);
		assertEquals("Preset Messages", ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void unseenChatPushesCollapseUntilTheMainScreenIsSeen() throws Exception
	{
		aliceAndBob(6);
		_bob.join(_alice);
		_host.home();
		_bob.say(_alice, "One", "");
		_bob.say(_alice, "Two", "");
		// the server keeps both before the app runs again, so their pushes reach it together
		long end = System.currentTimeMillis() + 10000;
		// Polls the server every 20 ms, for at most 10 s, until Bob's conversation counts both
		// messages.
		while (Host.call("getConversation", _bob.token, "conversation_id", String.valueOf(_bob.conversation), "limit", "1")
				.getJSONObject("conversation").getInt("message_count") < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// shown() runs at every poll, so at no point may there be two notifications; they must
		// collapse into one.
		_host.until(() -> text(shown(), Notification.EXTRA_TEXT).equals("You have new messages"));
		assertEquals("EmotIt", text(shown(), Notification.EXTRA_TITLE));
		shown().contentIntent.send();
		_host.until(() -> _host.front() instanceof MainActivity);

		// Once the main screen has been seen, the next push shows the sender's name and text
		// again.
		_host.home();
		_bob.say(_alice, "Three", "");
		_host.until(() -> text(shown(), Notification.EXTRA_TEXT).equals("Three"));
		assertEquals("Bob Brown", text(shown(), Notification.EXTRA_TITLE));
	}

	/** A push whose actionId is not a number shows nothing, and the app goes on. */
	@Test
	public void aMalformedPushShowsNothing() throws Exception
	{
		aliceAndBob(7);
		// The bundle is built by hand in the shape of a chat push, with an actionId that cannot
		// parse as a number.
		Bundle b = new Bundle();
		b.putString("action", "single");
		b.putString("actionId", "none");
		b.putString("msg", "Hi Alice");
		_host.deliverGcm(b);
		assertTrue(notifications().isEmpty());
		// The main screen must still be in front after the bad push.
		_host.front(MainActivity.class);
	}
}
