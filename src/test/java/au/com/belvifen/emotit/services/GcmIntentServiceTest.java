package au.com.belvifen.emotit.services;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.AddPresetMessageActivity;
import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.MainActivity;
import au.com.belvifen.emotit.fragments.PresetMessagesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM pushes as Google's service delivers them: the notifications they show, where a tap leads, and what they do in the app. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest
{
	private Host _host;
	private String _bob;

	/** Alice logs in on this device, where Bob is a contact; Bob has his own device. */
	private void aliceAndBob(int n) throws Exception
	{
		Host.newUser("push-a" + n + "@example.com", "secret1", "+614123409" + n + "1");
		_bob = Host.newUser("push-b" + n + "@example.com", "secret1", "+614123409" + n + "2");
		_host = new Host();
		_host.addDeviceContact("Bob Brown", "0412 340 9" + n + "2");
		_host.logIn("push-a" + n + "@example.com", "secret1");
		_host.run();
	}

	private void push(String action, Object actionId, String msg, String sender)
	{
		Bundle b = new Bundle();
		b.putString("action", action);
		b.putString("actionId", String.valueOf(actionId));
		b.putString("msg", msg);
		b.putString("sender_id", sender);
		_host.deliverGcm(b);
	}

	private Notification shown()
	{
		List<Notification> all = shadowOf((NotificationManager) _host.app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static String text(Notification n, String key)
	{
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private long chatWithAlice() throws Exception
	{
		return Host.call("initializeSingleMessage", _bob, "receiver_id", String.valueOf(Helper.getUserID(_host.app)))
				.getJSONObject("conversation").getLong("conversation_id");
	}

	@Test
	public void aChatPushShowsTheSendersNameAndOpensTheChat() throws Exception
	{
		aliceAndBob(1);
		long chat = chatWithAlice();
		_host.home();
		push("single", chat, "Hi Alice", "+61412340912");
		Notification n = shown();
		assertEquals("Bob Brown", text(n, Notification.EXTRA_TITLE));
		assertEquals("Hi Alice", text(n, Notification.EXTRA_TEXT));

		n.contentIntent.send();
		_host.until(() -> _host.front() instanceof ChatActivity);
		ChatActivity chatScreen = _host.front(ChatActivity.class);
		_host.until(() -> chatScreen.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		((EditText) chatScreen.findViewById(R.id.editTextMessage)).setText("Hi Bob");
		chatScreen.findViewById(R.id.imageButtonSendMessage).performClick();
		_host.until(() -> {
			try { return Host.call("getConversation", _bob, "conversation_id", String.valueOf(chat), "conversation_type", "single",
					"limit", "100", "offset", "0").toString().contains("Hi Bob"); }
			catch (Exception e) { throw new AssertionError(e); }
		});
	}

	@Test
	public void aPicturePushShowsThePicture() throws Exception
	{
		aliceAndBob(2);
		File jpg = new File(_host.app.getCacheDir(), "sent.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		HttpPost post = new HttpPost(EmotItSettings.WEB_SERVICE_URL);
		post.setEntity(MultipartEntityBuilder.create().addTextBody("action", "uploadImage").addTextBody("api_key", EmotItSettings.WEB_API_KEY)
				.addTextBody("device_type", EmotItSettings.DEVICE_TYPE).addTextBody("device_id", "bobs-phone").addTextBody("access_token", _bob).addBinaryBody("image", jpg).build());
		String picture;
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			picture = new JSONArray(EntityUtils.toString(client.execute(post).getEntity())).getJSONObject(0).getJSONObject("result").getString("picture");
		}
		_host.home();
		push("single", chatWithAlice(), picture, "+61412340922");
		_host.until(() -> !shadowOf((NotificationManager) _host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		Notification n = shown();
		assertEquals("Bob Brown", text(n, Notification.EXTRA_TITLE));
		assertEquals("You have received an image", text(n, Notification.EXTRA_TEXT));
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void inTheAppAPresetSentPushRefreshesThePresetsAndAReminderAsks() throws Exception
	{
		aliceAndBob(3);
		MainActivity main = _host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 1, 1);
		_host.run();
		String bobId = Host.call("loginUser", null, "email", "push-b3@example.com", "password", "secret1", "push_token", "t").getJSONObject("user").getString("user_id");
		Host.call("setPresetMessage", Helper.getAccessToken(_host.app), "receiver_id", bobId, "date_time", String.valueOf(System.currentTimeMillis() / 1000 - 60),
				"reminder", "0", "reminder_date_time", "", "message", "Happy birthday", "message_colour_format", "");
		long preset = Host.call("getPresetMessages", Helper.getAccessToken(_host.app)).getJSONArray("preset_messages").getJSONObject(0).getLong("message_id");
		_host.run();
		ListView presets = main.findViewById(R.id.listViewPresetMessages);
		assertTrue(presets.getAdapter() == null || presets.getCount() == 0);

		push("preset_delivered", preset, "The preset message has been sent to +61412340932", null);
		_host.until(() -> presets.getAdapter() != null && presets.getCount() == 1);

		push("reminder", preset, "The system will send your preset message to +61412340932 in 10 minutes.", null);
		DialogFragment reminder = (DialogFragment) main.getFragmentManager().findFragmentByTag("ReminderDialog");
		assertEquals("The system will send your preset message to +61412340932 in 10 minutes.",
				((TextView) reminder.getDialog().findViewById(R.id.textViewMessage)).getText().toString());
		reminder.getDialog().findViewById(R.id.buttonYes).performClick();
		_host.until(() -> _host.front() instanceof AddPresetMessageActivity);
		assertEquals(preset, _host.front().getIntent().getLongExtra("extraPresetMessageID", 0));
	}

	@Test
	public void aDeleteGroupPushClosesTheOpenGroupChat() throws Exception
	{
		aliceAndBob(4);
		long group = Host.call("createGroup", _bob, "group_name", "Footy", "group_member_id_list", String.valueOf(Helper.getUserID(_host.app)))
				.getJSONObject("conversation").getLong("conversation_id");
		MainActivity main = _host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 3, 3);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 0, 0);
		_host.run();
		ListView list = main.findViewById(R.id.listViewConversations);
		_host.until(() -> list.isShown() && list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		_host.until(() -> _host.front() instanceof ChatActivity);
		_host.run();

		Host.call("deleteGroup", _bob, "group_id", String.valueOf(group));
		push("delete_group", group, "+61412340942 has deleted the group Footy", "+61412340942");
		_host.until(() -> _host.front() instanceof MainActivity);
	}

	@Test
	public void aPresetDeliveredNotificationOpensThePresetList() throws Exception
	{
		aliceAndBob(5);
		_host.home();
		push("preset_delivered", 3, "The preset message has been sent to +61412340952", null);
		Notification n = shown();
		assertEquals("EmotIt", text(n, Notification.EXTRA_TITLE));
		assertEquals("The preset message has been sent to Bob Brown", text(n, Notification.EXTRA_TEXT));
		n.contentIntent.send();
		_host.run();
		MainActivity main = _host.front(MainActivity.class);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof PresetMessagesFragment);
		assertEquals("Preset Messages", ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void unseenChatPushesCollapseUntilTheMainScreenIsSeen() throws Exception
	{
		aliceAndBob(6);
		long chat = chatWithAlice();
		_host.home();
		push("single", chat, "One", "+61412340962");
		push("single", chat, "Two", "+61412340962");
		Notification n = shown();
		assertEquals("EmotIt", text(n, Notification.EXTRA_TITLE));
		assertEquals("You have new messages", text(n, Notification.EXTRA_TEXT));
		n.contentIntent.send();
		_host.until(() -> _host.front() instanceof MainActivity);

		_host.home();
		push("single", chat, "Three", "+61412340962");
		assertEquals("Bob Brown", text(shown(), Notification.EXTRA_TITLE));
	}
}
