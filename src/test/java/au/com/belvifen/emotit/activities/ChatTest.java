/*
 * Tests the chat screen against a live server with ChatPeer users. a is the account logged into
 * the app through Host; b, and in one test a third peer, act from outside by sending messages,
 * blocks and presets and by recording the events they receive. users() sets a, b and host in that
 * order and waits until b's opening messages are stored before logging in, so the first screen
 * load finds them. Helpers open the chat the way the contacts screen does, wait until sending is
 * wired up, and read messages straight from the ListView's adapter, where negative indexes count
 * from the end. Dialogs are found by fragment tag after host.run() lets pending transactions
 * commit.
 */
package au.com.belvifen.emotit.activities;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.ChatPeer;
import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Chat: history, text with emots, live messages, legend, pictures, seen, block; user B is a second device. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	private Host host;
	/**
	 * Set by users() and reused by every helper and test; tests that need a third peer create it
	 * locally.
	 */
	private ChatPeer a, b;

	/** A (in the app, logged in) and B (a second device); B has sent the given messages to A. */
	private void users(String name, int n, String... bSays) throws Exception
	{
		// The phone numbers are built from a two-digit n: n=10 gives "+6141255" + "10" + "01" =
		// "+61412551001" for a and "…02" for b. This keeps each test's accounts distinct.
		a = new ChatPeer(name + "a@example.com", "+6141255" + n + "01");
		b = new ChatPeer(name + "b@example.com", "+6141255" + n + "02");
		b.join(a);
		for (String text : bSays)
			b.say(a, text, "");
		host = new Host();
		// host is created first because until belongs to it. Waiting before logIn ensures the
		// app's first fetch already finds every message b sent.
		waitForMessages(bSays.length);
		host.logIn(name + "a@example.com", "secret1");
	}

	/** Opens the chat with B as ContactsActivity does for a contact with an account, and waits until it can send. */
	private ChatActivity openWithB()
	{
		open();
		return ready();
	}

	private void open()
	{
		Contact c = new Contact();
		c.userID = b.id; c.displayName = "Bob"; c.phoneNumber = b.phone; c.hasAccount = true;
		// The cast selects putExtra's Parcelable overload, so the Contact reaches ChatActivity
		// under EXTRA_CONTACT as a parcel.
		host.front().startActivity(new Intent(host.front(), ChatActivity.class).putExtra(ChatActivity.EXTRA_CONTACT, (Parcelable) c));
	}

	private ChatActivity ready()
	{
		// Waits for the send button's listener as well as the activity, so taps made after this
		// reach a handler.
		host.until(() -> host.front() instanceof ChatActivity && host.front().findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		return host.front(ChatActivity.class);
	}

	private static ListView list(ChatActivity chat)
	{
		return (ListView) chat.findViewById(R.id.listViewConversation);
	}

	private static Message msg(ChatActivity chat, int i)
	{
		ListView l = list(chat);
		// A negative i counts from the end: with 4 rows, -1 reads position 3.
		return (Message) l.getItemAtPosition(i < 0 ? l.getCount() + i : i);
	}

	private void type(ChatActivity chat, String text)
	{
		((EditText) chat.findViewById(R.id.editTextMessage)).setText(text);
		Host.tap(chat.findViewById(R.id.imageButtonSendMessage));
		// Runs the work the send tap queued so the list and the outgoing request are updated
		// before the caller checks them.
		host.run();
	}

	private View dialog(String tag)
	{
		host.run();
		DialogFragment d = (DialogFragment) host.front().getFragmentManager().findFragmentByTag(tag);
		// Returns null when the fragment is missing or hidden, so callers can assert that a dialog
		// is absent with assertNull.
		return d == null || !d.isVisible() ? null : d.getView();
	}

	private static void touch(View v, float... xy)
	{
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
		{
			// The arguments are x,y pairs, and i steps by 2, so the event times are t, t+20,
			// t+40…. For (10,50, 60,50, 200,50) this sends DOWN at (10,50), MOVE at (60,50) and UP
			// at (200,50). With a single pair only DOWN is sent, because the DOWN test comes
			// first.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
	}

	/** Waits until the server keeps that many messages of A and B. */
	private void waitForMessages(int count)
	{
		host.until(() -> {
			try
			{
				// Counts from b's side with limit 1, since only message_count is needed. The count
				// must match exactly, so extra stored messages also keep the wait going.
				return Host.call("getConversation", b.token, "conversation_id", String.valueOf(b.conversation), "limit", "1")
						.getJSONObject("conversation").getInt("message_count") == count;
			}
			catch (Exception e)
			{
				// Wraps checked exceptions so the lambda compiles and the failure surfaces with
				// its cause.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void reopenedChatShowsHistoryAndPullLoadsOlderPage() throws Exception
	{
		String[] history = new String[150];
		for (int i = 0; i < 150; i++)
			history[i] = "m" + (i + 1);
		users("hist", 10, history);
		ListView conversations = (ListView) host.front().findViewById(R.id.listViewConversations);
		host.until(() -> conversations.getCount() == 1);
		conversations.performItemClick(null, 0, 0);
		ChatActivity chat = ready();
		// The first page holds the 100 newest messages, so positions 0–99 are m51 to m150 (150 −
		// 100 + 1 = 51).
		host.until(() -> list(chat).getCount() == 100);
		assertEquals("m51", msg(chat, 0).getText());
		assertEquals("m150", msg(chat, 99).getText());
		// the pull: SwipeRefreshLayout tells its listener when its spinner has been drawn to the end
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(chat.findViewById(R.id.pullToRefresh))).onRefresh();
		// The older page of 50 must be added before the first page, so all 150 read in order from
		// m1.
		host.until(() -> list(chat).getCount() == 150);
		for (int i = 0; i < 150; i++)
			assertEquals("m" + (i + 1), msg(chat, i).getText());
	}

	@Test
	public void sendsTextColouredByEachPickerType() throws Exception
	{
		users("emot", 20, "hi");
		ChatActivity chat = openWithB();
		EditText input = (EditText) chat.findViewById(R.id.editTextMessage);
		// emot type as EmotItSelectionTypeActivity stores it; the bar's first row holds emots 0 and 5
		String[] expected = { "0,5,5", "0,5,2", "0,5,3" };
		for (int emotType = 0; emotType < 3; emotType++)
		{
			// The preference is committed before the action item is clicked, so the picker chosen
			// for that click follows this emotType.
			Helper.getPreferences(chat).edit().putInt(EmotItSettings.PREF_EMOT_TYPE, emotType).commit();
			input.setText("hello there");
			// Selects "hello", characters 0 to 5, which is the span the emot applies to.
			input.setSelection(0, 5);
			// Calls the selection action-mode callback directly with a null ActionMode and the
			// emot item, as if the user had chosen it from the selection menu.
			input.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.actionEmotIt));
			// The tag is picked by emotType: 0 is the bar, 1 the swipe and 2 the chart picker.
			View picker = dialog(new String[] { "BarEmotitDialog", "SwipeEmotitDialog", "ChartEmotItDialog" }[emotType]);
			if (emotType == 0)
				Host.tap(((TableRow) ((TableLayout) picker.findViewById(R.id.tableLayout1)).getChildAt(0)).getChildAt(1));
			else if (emotType == 1)
				touch(picker.findViewById(R.id.imageViewSwipe), 10, 50, 60, 50, 200, 50);
			else
			{
				View chart = picker.findViewById(R.id.imageViewChart);
				// A tap 20 px right of and below the centre of the chart, sent as DOWN and UP at
				// the same point.
				touch(chart, chart.getWidth() / 2 + 20, chart.getHeight() / 2 + 20, chart.getWidth() / 2 + 20, chart.getHeight() / 2 + 20);
				host.run();
			}
			Host.tap(picker.findViewById(R.id.buttonOK));
			// Counts b's events before sending so the wait below expects exactly one more.
			int sent = b.events.size();
			Host.tap(chat.findViewById(R.id.imageButtonSendMessage));
			host.until(() -> b.events.size() == sent + 1);
			JSONObject got = b.last("client-message");
			assertEquals("hello there", got.getString("message_text"));
			assertEquals(expected[emotType], got.getString("message_colour_format"));
			assertEquals(expected[emotType], msg(chat, -1).getColorFormat());
		}
		// 4 rows: the opening "hi" plus one message sent for each of the three picker types.
		assertEquals(4, list(chat).getCount());
	}

	@Test
	public void answerArrivesInOpenChat() throws Exception
	{
		users("live", 30, "first");
		ChatActivity chat = openWithB();
		type(chat, "hello there");
		host.until(() -> b.events.size() == 1);
		b.say(a, "hi back", "");
		// 3 rows: "first", A's "hello there" and B's live "hi back".
		host.until(() -> list(chat).getCount() == 3);
		assertEquals("hi back", msg(chat, 2).getText());
		assertFalse(msg(chat, 2).isMe());
		assertEquals(b.phone, msg(chat, 2).getSenderNumber());
	}

	@Test
	public void aMessageOfAnotherKindIsPassedOver() throws Exception
	{
		users("kind", 35, "first");
		ChatActivity chat = openWithB();
		b.send(a, "VIDEO", "clip", "");
		b.say(a, "hi back", "");
		// 2 rows: "first" and "hi back". The VIDEO message is not listed, and the later message
		// still arrives after it.
		host.until(() -> list(chat).getCount() == 2);
		assertEquals("hi back", msg(chat, 1).getText());
		// No file ending ".stacktrace" may exist in the app's files directory after the VIDEO
		// message was handled.
		assertEquals(0, host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace")).length);
	}

	@Test
	public void tappingColouredMessageShowsEmotLegend() throws Exception
	{
		users("legend", 40, "plain");
		b.say(a, "so happy", "3,5,0");
		// Both messages are stored before the chat opens, so its history load includes the
		// coloured one.
		waitForMessages(2);
		ChatActivity chat = openWithB();
		host.until(() -> list(chat).getCount() == 2);
		list(chat).performItemClick(null, 0, 0);
		// Row 0 has no colour format, so tapping it opens no legend.
		assertNull(dialog("EmotsPalletteDialog"));
		list(chat).performItemClick(null, 1, 1);
		View legend = dialog("EmotsPalletteDialog");
		assertNotNull(legend);
		TableLayout grid = (TableLayout) legend.findViewById(R.id.tableLayout1);
		StringBuilder names = new StringBuilder();
		for (int r = 0; r < grid.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) grid.getChildAt(r)).getChildCount(); i++)
				names.append(((TextView) ((ViewGroup) grid.getChildAt(r)).getChildAt(i).findViewById(R.id.textViewEmot)).getText()).append(' ');
		assertEquals("Happy Angry Love Scared Excited Surprised Calm Bored Sad ", names.toString());
		// The legend's action buttons are hidden, so it only displays the emots.
		assertEquals(View.GONE, legend.findViewById(R.id.incDialogActionButton).getVisibility());
	}

	@Test
	public void picturesFromGalleryAndCameraReachPeerAndViewerSavesOne() throws Exception
	{
		users("pic", 50, "first");
		ChatActivity chat = openWithB();
		for (int button : new int[] { R.id.buttonChooseExisting, R.id.buttonTakePhoto })
		{
			// The count is taken per source so each pass waits for exactly one new event.
			int sent = b.events.size();
			Host.tap(chat.findViewById(R.id.imageButtonPhotoAttachment));
			Host.tap(dialog("AddDisplayPictureOptionsDialog").findViewById(button));
			host.until(() -> b.events.size() == sent + 1);
			JSONObject got = b.last("client-message");
			assertEquals("IMAGE", got.getString("message_type"));
			HttpURLConnection c = (HttpURLConnection) new URL(got.getString("message_text")).openConnection();
			// Downloads the uploaded picture and expects it 640 px wide for both the gallery and
			// the camera.
			assertEquals(640, ImageIO.read(c.getInputStream()).getWidth());
			assertEquals(got.getString("message_text"), msg(chat, -1).getText());
			// Picture messages carry type 1, with the URL as their text.
			assertEquals(1, msg(chat, -1).getType());
		}
		// Row 0 is "first", so row 1 is the picture from the gallery.
		list(chat).performItemClick(null, 1, 1);
		host.until(() -> host.front() instanceof ImageViewerActivity
				&& ((ImageView) host.front().findViewById(R.id.touchImageView1)).getDrawable() != null);
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EmotIt");
		// Empties the EmotIt pictures folder so that after Save the only file, listFiles()[0], is
		// the one just written.
		for (File f : pictures.listFiles())
			f.delete();
		host.front().onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		assertEquals("Image successfully saved.", Host.toast());
		assertEquals(640, ImageIO.read(pictures.listFiles()[0]).getWidth());
	}

	/** Save in the viewer of a picture that could not be loaded saves nothing. */
	@Test
	public void viewerSavesNothingWhenThePictureDidNotLoad() throws Exception
	{
		users("nopic", 55);
		b.send(a, "IMAGE", "http://api.service.example/media/none.jpg", "");
		waitForMessages(1);
		ChatActivity chat = openWithB();
		host.until(() -> list(chat).getCount() == 1);
		list(chat).performItemClick(null, 0, 0);
		host.until(() -> host.front() instanceof ImageViewerActivity);
		// Lets the viewer's pending load work run before Save is chosen.
		host.run();
		host.front().onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
		assertEquals("Could not save the image.", Host.toast());
	}

	@Test
	public void openingChatClearsUnreadInConversationList() throws Exception
	{
		users("seen", 60, "one", "two");
		ListView conversations = (ListView) host.front().findViewById(R.id.listViewConversations);
		host.until(() -> conversations.getCount() == 1);
		// Builds a new row view from the adapter rather than reading an on-screen child, so it
		// shows the adapter's current data.
		View unread = conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.imageViewUnread);
		assertEquals(View.VISIBLE, unread.getVisibility());
		conversations.performItemClick(null, 0, 0);
		ready().onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		// Runs the work queued when MainActivity came back so the conversations adapter is
		// refreshed before the row is rebuilt.
		host.run();
		unread = conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.imageViewUnread);
		assertEquals(View.INVISIBLE, unread.getVisibility());
	}

	/** Taps the chat's action-bar item with that title and confirms. */
	private void blockMenu(ChatActivity chat, String title)
	{
		ArrayList<View> items = new ArrayList<>();
		// This search matches content descriptions that contain the text, ignoring case, so
		// "Block" would also find "Unblock".
		chat.getWindow().getDecorView().findViewsWithText(items, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Keeps exact matches only, so the wanted item is at index 0.
		items.removeIf(v -> !title.equals(v.getContentDescription().toString()));
		Host.tap(items.get(0));
		Host.tap(dialog("BlockUnblockUserConfirmDialog").findViewById(R.id.buttonYes));
		host.run();
	}

	@Test
	public void blockRefusesPeerUntilUnblocked() throws Exception
	{
		users("block", 70, "first");
		ChatActivity chat = openWithB();
		blockMenu(chat, "Block");
		host.until(() -> b.events.size() == 1);
		// B receives a client-action event whose state "1" means blocked, and "0" below means
		// unblocked.
		assertEquals("1", b.last("client-action").getString("state"));
		b.say(a, "let me in", "");
		// B's message sent while blocked ends in an error on B's side.
		host.until(() -> !b.errors.isEmpty());
		type(chat, "anyone?");
		assertEquals("Unblock contact to send messages.", Host.toast());
		// The refused text is not added, so only "first" is listed.
		assertEquals(1, list(chat).getCount());
		blockMenu(chat, "Unblock");
		host.until(() -> b.events.size() == 2);
		assertEquals("0", b.last("client-action").getString("state"));
		b.say(a, "thanks", "");
		host.until(() -> list(chat).getCount() == 2);
		type(chat, "welcome");
		// Three events on B: block, unblock and "welcome".
		host.until(() -> b.events.size() == 3);
		waitForMessages(3); // "let me in" was not kept
	}

	/** In a chat opened empty, B's first live message shows at once. */
	@Test
	public void firstLiveMessageShowsInAnEmptyChat() throws Exception
	{
		users("empty", 85);
		ChatActivity chat = openWithB();
		b.say(a, "first ever", "");
		// isShown is also required, so the list must be visible and not only filled.
		host.until(() -> list(chat).getCount() == 1 && list(chat).isShown());
		assertEquals("first ever", msg(chat, 0).getText());
	}

	/** An empty chat opens and can send; blank text is not sent; B's block locks A's open chat live, then refuses a new one. */
	@Test
	public void blankTextAndBlockedByPeer() throws Exception
	{
		users("other", 80);
		ChatActivity chat = openWithB();
		assertEquals("No messages.", ((TextView) chat.findViewById(R.id.textViewUIStatus)).getText().toString());
		// A message of spaces only adds no row and sends no event.
		type(chat, "   ");
		assertEquals(0, list(chat).getCount());
		assertEquals(0, b.events.size());
		b.block("1");
		// B's block must reach the open chat without any action from A, which disables input.
		host.until(() -> !chat.findViewById(R.id.imageButtonSendMessage).isEnabled());
		assertFalse(chat.findViewById(R.id.editTextMessage).isEnabled());
		assertEquals("This conversation has been blocked.", Host.toast());
		chat.onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		open();
		// Runs the queued start of the chat so it can be refused and closed, leaving MainActivity
		// in front.
		host.run();
		host.until(() -> host.front() instanceof MainActivity);
		assertEquals("You have been blocked by this user.", Host.toast());
	}

	/** Opened from a notification by conversation id, the chat takes that conversation's pushes. */
	@Test
	public void chatFromNotificationTakesItsPushes() throws Exception
	{
		users("push", 90);
		// Moves the app to the background so that B's message arrives as a notification.
		host.home();
		b.say(a, "first", "");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		// Sends the notification's PendingIntent, which opens the chat by conversation id.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		ChatActivity chat = ready();
		host.until(() -> list(chat).getCount() == 1);
		// The preset is dated now, in seconds, with reminder 0. It must show live in the open chat
		// with its colour format.
		Host.call("setPresetMessage", b.token, "receiver_id", String.valueOf(a.id), "date_time", String.valueOf(System.currentTimeMillis() / 1000),
				"reminder", "0", "reminder_date_time", "", "message", "a preset for you", "message_colour_format", "2,6,1");
		host.until(() -> list(chat).getCount() == 2);
		assertEquals("a preset for you", msg(chat, -1).getText());
		assertEquals("2,6,1", msg(chat, -1).getColorFormat());
	}

	/** After a chat with C opened from its notification, B's chat opened from the contact, still empty, takes B's pushes. */
	@Test
	public void chatFromContactTakesItsPushesAfterAnotherChat() throws Exception
	{
		users("stale", 95);
		// C's number continues the n=95 pattern as a third account, +61412559503.
		ChatPeer c = new ChatPeer("stalec@example.com", "+61412559503");
		c.join(a);
		host.home();
		c.say(a, "from c", "");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		// C's chat is opened from its notification and then left, so B's chat opens after another
		// conversation was in use.
		ready().onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		ChatActivity chat = openWithB();
		Host.call("setPresetMessage", b.token, "receiver_id", String.valueOf(a.id), "date_time", String.valueOf(System.currentTimeMillis() / 1000),
				"reminder", "0", "reminder_date_time", "", "message", "a preset from b", "message_colour_format", "");
		host.until(() -> list(chat).getCount() == 1);
		assertEquals("a preset from b", msg(chat, 0).getText());
	}
}
