/*
 * Gives each WebSocket connection a random socket id and a Peer, and answers Pusher frames in
 * onMessage. A subscribe is checked with the Store and recorded in the Peer's channel map. Later
 * client events are checked against that map and forwarded to the channel's other open
 * subscribers.
 */
package stubserver;

/*
 * Stand-in for the Pusher relay (wss://ws.pusherapp.com): the protocol-5 subset that
 * pusher-java-client 1.4.0 speaks. Private channels are joined only with the auth the web
 * service issued for that socket and channel; client-* events go to the channel's other
 * subscribers, and each client-message is kept in the Store (one from a user whom the other user
 * of a single conversation has blocked is refused).
 */

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.StubServer.log;
import static stubserver.StubServer.obj;

final class Relay extends WebSocketServer {

	private static final class Peer {
		final String id;
		/** Subscribed channel → the user its auth was issued to. */
		final Map<String, Long> channels = new ConcurrentHashMap<>();

		Peer(String id) {
			this.id = id;
		}
	}

	private final Store _store;
	private final SecureRandom _random = new SecureRandom();
	private final Map<WebSocket, Peer> _sockets = new ConcurrentHashMap<>();
	/** Set when the server socket could not be opened. */
	volatile Exception failure;

	Relay(InetSocketAddress address, Store store) {
		super(address);
		_store = store;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Peer s = new Peer(_random.nextInt(1000000) + "." + _random.nextInt(1000000));
		_sockets.put(conn, s);
		log("RELAY open " + s.id + " " + handshake.getResourceDescriptor());
		send(conn, obj("event", "pusher:connection_established",
				"data", obj("socket_id", s.id, "activity_timeout", 120).toString()));
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		Peer s = _sockets.get(conn);
		JSONObject m;
		try {
			m = new JSONObject(text);
		} catch (JSONException e) {
			return;
		}
		if (s == null)
			return;
		String event = m.optString("event"), channel = m.optString("channel");
		Object data = m.opt("data");
		JSONObject d = data instanceof JSONObject ? (JSONObject) data : parse(data);
		if (event.equals("pusher:ping")) {
			send(conn, obj("event", "pusher:pong", "data", "{}"));
		} else if (event.equals("pusher:subscribe")) {
			channel = d.optString("channel");
			// Real Pusher lets a client join a channel without the private- prefix with no auth at
			// all, but this stub refuses any such channel with the same error as a bad signature.
			Long user = channel.startsWith("private-") ? _store.subscriber(s.id, channel, d.optString("auth")) : null;
			if (user == null) {
				log("RELAY refused " + s.id + " on " + channel);
				send(conn, obj("event", "pusher:error", "data", obj("message", "Invalid signature for " + channel, "code", 4009)));
				return;
			}
			s.channels.put(channel, user);
			log("RELAY subscribed " + s.id + " (user " + user + ") to " + channel);
			send(conn, obj("event", "pusher_internal:subscription_succeeded", "channel", channel, "data", "{}"));
		} else if (event.equals("pusher:unsubscribe")) {
			s.channels.remove(d.optString("channel"));
		} else if (event.startsWith("client-")) {
			Long user = s.channels.get(channel);
			if (user == null) {
				send(conn, obj("event", "pusher:error", "data", obj("message", "Not subscribed to " + channel, "code", 4009)));
				return;
			}
			if (event.equals("client-message") && !_store.relayed(channel, user, d)) {
				log("RELAY refused a message of user " + user + " on " + channel + ": blocked");
				send(conn, obj("event", "pusher:error", "data", obj("message", "You have been blocked in " + channel, "code", 4009)));
				return;
			}
			String payload = obj("event", event, "channel", channel,
					"data", data instanceof String ? data : d.toString()).toString();
			for (Map.Entry<WebSocket, Peer> e : _sockets.entrySet())
				if (e.getKey() != conn && e.getValue().channels.containsKey(channel) && e.getKey().isOpen())
					e.getKey().send(payload);
		}
	}

	private static JSONObject parse(Object data) {
		try {
			return data instanceof String ? new JSONObject((String) data) : new JSONObject();
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void send(WebSocket conn, JSONObject message) {
		if (conn.isOpen())
			conn.send(message.toString());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Peer s = _sockets.remove(conn);
		if (s != null)
			log("RELAY closed " + s.id);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			failure = ex;
			log("RELAY failure: " + ex);
		}
		else if (_sockets.containsKey(conn))
			log("RELAY error " + _sockets.get(conn).id + ": " + ex);
	}
}
