package au.com.belvifen.emotit;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user on another device: registered and verified through the web service, and (after join) on the
 * conversation's (or a named) private channel with a plain pusher-java-client, authorised as that device would be.
 */
public class ChatPeer
{
	public final String phone, token;
	public final long id;
	/** events received on the channel: {event name, data} */
	public final List<String[]> events = new CopyOnWriteArrayList<>();
	/** errors the relay or the authorizer reported */
	public final List<String> errors = new CopyOnWriteArrayList<>();
	public volatile boolean subscribed;
	public long conversation;
	private Pusher _pusher;
	private PrivateChannel _channel;

	public ChatPeer(String email, String phone) throws Exception
	{
		this.phone = phone;
		JSONObject r = Host.call("registerUser", null, "email", email, "password", "secret1", "user_phone_number", phone,
				"push_token", "token-" + phone);
		token = r.getString("access_token");
		id = r.getJSONObject("user").getLong("user_id");
		Host.call("verifyCode", token, "verification_code", Host.lastCode(phone));
	}

	/** A user made elsewhere (e.g. by Host.newUser), known by its token: enough to listen on a channel. */
	public ChatPeer(String token)
	{
		this.token = token;
		phone = null;
		id = 0;
	}

	/** Opens the single conversation with the other user (as the app's contact tap does) and joins its channel. */
	public long join(ChatPeer other) throws Exception
	{
		conversation = Host.call("initializeSingleMessage", token, "receiver_id", String.valueOf(other.id))
				.getJSONObject("conversation").getLong("conversation_id");
		listen("private-single_" + conversation);
		return conversation;
	}

	/** Joins that private channel as another device of this user would, and waits until it is subscribed. */
	public PrivateChannel listen(String channel) throws Exception
	{
		HttpAuthorizer authorizer = new HttpAuthorizer(EmotItSettings.WEB_SERVICE_URL);
		HashMap<String, String> form = new HashMap<>();
		form.put("access_token", token);
		form.put("api_key", EmotItSettings.WEB_API_KEY);
		form.put("action", "authenticationUsers");
		form.put("device_id", "other-device");
		authorizer.setQueryStringParameters(form);
		_pusher = new Pusher(EmotItSettings.PUSHER_API_KEY, new PusherOptions().setEncrypted(true).setAuthorizer(authorizer));
		_pusher.connect(new ConnectionEventListener()
		{
			@Override public void onConnectionStateChange(ConnectionStateChange change) {}
			@Override public void onError(String message, String code, Exception e) { errors.add(message); }
		}, ConnectionState.ALL);
		_channel = _pusher.subscribePrivate(channel, new PrivateChannelEventListener()
		{
			@Override public void onAuthenticationFailure(String message, Exception e) { errors.add(message); }
			@Override public void onSubscriptionSucceeded(String channel) { subscribed = true; }
			@Override public void onEvent(String channel, String event, String data) { events.add(new String[] { event, data }); }
		}, "client-message", "client-action");
		long end = System.currentTimeMillis() + 10000;
		while (!subscribed && errors.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return _channel;
	}

	public void hangUp()
	{
		if (_pusher != null)
			_pusher.disconnect();
	}

	/** Sends a text message as the app composes it. */
	public void say(ChatPeer to, String text, String colourFormat) throws Exception
	{
		send(to, "TEXT", text, colourFormat);
	}

	/** Sends a message of that type (an IMAGE's text is the picture's URL) as the app composes it. */
	public void send(ChatPeer to, String type, String text, String colourFormat) throws Exception
	{
		_channel.trigger("client-message", new JSONObject().put("message_type", type).put("sender_id", id)
				.put("receiver_number", to.phone).put("sender_number", phone).put("sender_profile_picture", "")
				.put("message_sent_at", System.currentTimeMillis()).put("is_preset_message", 0)
				.put("message_text", text).put("message_colour_format", colourFormat).toString());
	}

	/** Blocks (state "1") or unblocks ("0") the other user as the app does: the channel event, then the web service. */
	public void block(String state) throws Exception
	{
		_channel.trigger("client-action", new JSONObject().put("type", "block").put("state", state).put("sender_number", phone).toString());
		Host.call("setBlockingState", token, "conversation_id", String.valueOf(conversation), "conversation_action", state);
	}

	/** The data of the last event of that name, or null. */
	public JSONObject last(String event) throws Exception
	{
		for (int i = events.size() - 1; i >= 0; i--)
			if (events.get(i)[0].equals(event))
				return new JSONObject(events.get(i)[1]);
		return null;
	}
}
