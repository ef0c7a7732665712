/*
 * Runs the app's web-service actions against in-memory maps, with every non-private method
 * synchronized on the Store. handle checks the api key, resolves the access token for all but the
 * account-opening actions, and reports failures as a Fail carrying the error code. authorize and
 * subscriber issue and check the relay's channel grants, and relayed turns relayed messages into
 * conversation messages. The timer calls sendPresets, and queued pushes build up per push token
 * until gcm drains them.
 */
package stubserver;

/*
 * Stand-in for the web service's data and actions: users, tokens, verification codes, contacts,
 * conversations, messages (kept by the relay from client-message events), groups, pictures and
 * preset messages, all in memory and computed from the requests. Wire names as the app's wsp_*
 * resources, errors as objects/ErrorMessage.ErrorCode. It sends the GCM
 * messages that the app handles to each user's push_token (kept until Google's part, the host,
 * takes them), and a timer sends the preset messages and their reminders.
 */

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.StubServer.log;
import static stubserver.StubServer.obj;

final class Store {

	static final String API_KEY = au.com.belvifen.emotit.EmotItSettings.WEB_API_KEY;
	static final String PUSHER_APP_KEY = au.com.belvifen.emotit.EmotItSettings.PUSHER_API_KEY;
	static final String MEDIA_URL = "http://api.service.example/media/";
	private static final int MAX_ATTEMPTS = 5;
	private static final Pattern CHANNEL = Pattern.compile("private-(single|group)_(\\d+)");

	static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String description) {
			super(description);
			this.code = code;
		}
	}

	static final class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	/** A request's text parameters and files. */
	static final class Req {
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, Upload> files = new LinkedHashMap<>();

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}
	}

	private static final class User {
		long id;
		int isVerify, verifyAttempts, resends, emotType;
		String email, password, phone, code, pushToken = "", picture = "", thumb = "";
	}

	private static final class Msg {
		long id, senderId, sentAt;
		boolean preset;
		String type, text, format, preview;
	}

	private static final class Conv {
		long id, adminId, createdAt;
		boolean group;
		String name = "", picture = "", thumb = "";
		final List<Long> members = new ArrayList<>();
		final Set<Long> blockers = new HashSet<>();
		final List<Msg> messages = new ArrayList<>();
		/** Per user: messages seen, and messages hidden by deleteConversation (counts from the start). */
		final Map<Long, Integer> seen = new HashMap<>(), cleared = new HashMap<>();
	}

	private static final class Preset {
		long id, ownerId, receiverId, at, reminderAt;
		boolean reminder, reminded, sent;
		String text, format;
	}

	private record Grant(String auth, long userId) {
	}

	private final SecureRandom _random = new SecureRandom();
	private final byte[] _secret = new byte[32];
	private final Map<Long, User> _users = new LinkedHashMap<>();
	private final Map<String, Long> _tokens = new HashMap<>();
	private final Map<Long, Conv> _convs = new LinkedHashMap<>();
	private final Map<Long, Preset> _presets = new LinkedHashMap<>();
	private final Map<String, byte[]> _media = new HashMap<>();
	private final Map<String, Grant> _grants = new HashMap<>();
	/** GCM messages sent, by registration id, until they are delivered. */
	private final Map<String, List<Map<String, String>>> _gcm = new HashMap<>();
	private long _userSeq, _convSeq, _msgSeq, _presetSeq, _mediaSeq;

	Store() {
		_random.nextBytes(_secret);
	}

	synchronized byte[] media(String name) {
		return _media.get(name);
	}

	/** Runs one action and returns its result (an object, or an array for compareContacts). */
	synchronized Object handle(String action, Req r) {
		if (!API_KEY.equals(r.p("api_key")))
			throw new Fail("UNAUTHORIZED_REQUEST", "unknown api key");
		switch (action) {
			case "registerUser":
				return register(r);
			case "loginUser":
				return login(r);
			case "forgotPassword":
				return forgotPassword(r);
			case "verifyCode": case "resendVerifyCode": case "logOut": case "changePassword": case "changeEmail":
			case "changeSettings": case "editProfilePicture": case "compareContacts": case "getConversations":
			case "getConversation": case "initializeSingleMessage": case "messagesSeen": case "setBlockingState":
			case "deleteConversation": case "deleteGroup": case "getGroupMessageInfo": case "editGroupMessageInfo":
			case "createGroup": case "uploadImage": case "setPresetMessage": case "editPresetMessage":
			case "deletePresetMessage": case "getPresetMessages":
				return authorized(action, r, me(r));
			default:
				throw new Fail("INVALID_ACTION", "unknown action: " + action);
		}
	}

	private Object authorized(String action, Req r, User u) {
		switch (action) {
			case "verifyCode":
				return verifyCode(r, u);
			case "resendVerifyCode":
				if (u.resends >= MAX_ATTEMPTS)
					throw new Fail("NUMBER_OF_ATTEMPTS_EXCEED", "too many codes sent");
				u.resends++;
				u.verifyAttempts = 0;
				sendCode(u);
				return new JSONObject();
			case "logOut":
				_tokens.remove(r.p("access_token"));
				return new JSONObject();
			case "changePassword":
				if (!u.password.equals(r.p("old_password")))
					throw new Fail("CURRENT_PASSWORD_INVALID", "wrong password");
				u.password = need(r, "new_password");
				return new JSONObject();
			case "changeEmail":
				return changeEmail(r, u);
			case "changeSettings":
				int type = (int) num(r, "emot_type");
				if (type < 0 || type > 2)
					throw new Fail("INVALID_PARAMETER_VALUE", "emot_type");
				u.emotType = type;
				return new JSONObject();
			case "editProfilePicture":
				String[] pictures = savePicture(r.files.get("profile_picture"), "profile");
				u.picture = pictures[0];
				u.thumb = pictures[1];
				return obj("profile_picture", u.picture, "thumb_profile_picture", u.thumb);
			case "compareContacts":
				return compareContacts(r, u);
			case "getConversations":
				return conversations(r, u);
			case "getConversation":
				return conversation(memberConv(num(r, "conversation_id"), u), u, limit(r), offset(r));
			case "initializeSingleMessage":
				return initializeSingleMessage(r, u);
			case "messagesSeen":
				Conv seen = memberConv(num(r, "conversation_id"), u);
				seen.seen.put(u.id, seen.messages.size());
				return new JSONObject();
			case "setBlockingState":
				return setBlockingState(r, u);
			case "deleteConversation":
				return deleteConversation(r, u);
			case "deleteGroup":
				Conv deleted = adminGroup(r, u);
				for (long id : deleted.members)
					if (id != u.id)
						push(_users.get(id), "delete_group", deleted.id, u.phone + " has deleted the group " + deleted.name,
								"sender_id", u.phone);
				_convs.remove(deleted.id);
				return new JSONObject();
			case "getGroupMessageInfo":
				return groupInfo(group(r, u), u);
			case "editGroupMessageInfo":
				return editGroup(r, u);
			case "createGroup":
				return createGroup(r, u);
			case "uploadImage":
				String[] image = savePicture(r.files.get("image"), "image");
				return obj("picture", image[0], "thumb_picture", image[1]);
			case "setPresetMessage":
				Preset p = new Preset();
				p.id = ++_presetSeq;
				p.ownerId = u.id;
				fillPreset(p, r);
				_presets.put(p.id, p);
				return new JSONObject();
			case "editPresetMessage":
				fillPreset(ownPreset(r, u, true), r);
				return new JSONObject();
			case "deletePresetMessage":
				_presets.remove(ownPreset(r, u, false).id);
				return new JSONObject();
			case "getPresetMessages":
				return presets(u);
			default:
				throw new Fail("INVALID_ACTION", "unknown action: " + action);
		}
	}

	// ---- accounts

	private Object register(Req r) {
		String email = need(r, "email"), phone = need(r, "user_phone_number");
		for (User o : _users.values()) {
			if (o.email.equalsIgnoreCase(email))
				throw new Fail("EMAIL_ALREADY_TAKEN", email);
			if (strip(o.phone).equals(strip(phone)))
				throw new Fail("PHONE_NUMBER_ALREADY_TAKEN", phone);
		}
		User u = new User();
		u.id = ++_userSeq;
		u.email = email;
		u.password = need(r, "password");
		u.phone = phone;
		u.pushToken = r.p("push_token");
		_users.put(u.id, u);
		sendCode(u);
		return obj("access_token", newToken(u), "user", user(u));
	}

	private Object login(Req r) {
		String email = need(r, "email"), password = r.p("password");
		for (User u : _users.values()) {
			if (u.email.equalsIgnoreCase(email) && u.password.equals(password)) {
				u.pushToken = r.p("push_token");
				return obj("access_token", newToken(u), "user", user(u));
			}
		}
		throw new Fail("INVALID_LOGIN_CREDENTIALS", "wrong email or password");
	}

	private Object forgotPassword(Req r) {
		String email = need(r, "email");
		for (User u : _users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				u.password = digits(8);
				log("MAIL to " + u.email + ": password reset, new password " + u.password);
				return new JSONObject();
			}
		}
		throw new Fail("EMAIL_ADDRESS_DOES_NOT_EXIST", email);
	}

	private Object verifyCode(Req r, User u) {
		if (u.isVerify == 1)
			return new JSONObject();
		if (u.verifyAttempts >= MAX_ATTEMPTS)
			throw new Fail("VERIFICATION_ATTEMPTS_EXCEED", "too many attempts");
		if (!u.code.equals(r.p("verification_code"))) {
			u.verifyAttempts++;
			throw new Fail("INVALID_VERIFICATION_CODE", "wrong code");
		}
		u.isVerify = 1;
		return new JSONObject();
	}

	private Object changeEmail(Req r, User u) {
		if (!u.password.equals(r.p("password")))
			throw new Fail("CURRENT_PASSWORD_INVALID", "wrong password");
		String email = need(r, "email");
		for (User o : _users.values())
			if (o != u && o.email.equalsIgnoreCase(email))
				throw new Fail("EMAIL_ALREADY_TAKEN", email);
		u.email = email;
		return new JSONObject();
	}

	/** A new code each time: never the one sent before. */
	private void sendCode(User u) {
		String old = u.code;
		do
			u.code = digits(4);
		while (u.code.equals(old));
		log("SMS to " + u.phone + ": verification code " + u.code);
	}

	private String newToken(User u) {
		String token = String.format("%016x%016x", _random.nextLong(), _random.nextLong());
		_tokens.put(token, u.id);
		return token;
	}

	private JSONObject user(User u) {
		return obj("user_id", u.id, "email", u.email, "user_phone_number", u.phone, "is_verify", u.isVerify,
				"verify_attempts", u.verifyAttempts, "emot_type", u.emotType, "profile_picture", u.picture,
				"profile_picture_thumb", u.thumb);
	}

	private Object compareContacts(Req r, User u) {
		JSONArray numbers;
		try {
			numbers = new JSONObject(need(r, "contacts")).getJSONArray("mobile_numbers");
		} catch (JSONException e) {
			throw new Fail("INVALID_PARAMETER_VALUE", "contacts");
		}
		JSONArray found = new JSONArray();
		for (int i = 0; i < numbers.length(); i++) {
			String number = numbers.optString(i), like = last9(number);
			for (User o : _users.values()) {
				if (o != u && like != null && like.equals(last9(o.phone))) {
					found.put(obj("user_id", String.valueOf(o.id), "profile_picture_url", o.picture, "mobile_number", number));
					break;
				}
			}
		}
		return found;
	}

	// ---- conversations

	private Object conversations(Req r, User u) {
		List<Conv> list = new ArrayList<>();
		for (Conv c : _convs.values())
			if (c.members.contains(u.id) && (c.group || !visible(c, u).isEmpty()))
				list.add(c);
		if (list.isEmpty())
			throw new Fail("REQUESTED_DATA_DOES_NOT_EXIST", "no conversations");
		list.sort(Comparator.comparingLong((Conv c) -> lastAt(c, u)).reversed());
		JSONArray out = new JSONArray();
		for (Conv c : list.subList(Math.min(offset(r), list.size()), Math.min(offset(r) + limit(r), list.size()))) {
			List<Msg> vis = visible(c, u);
			Msg last = vis.isEmpty() ? null : vis.get(vis.size() - 1);
			User other = other(c, u);
			int unread = 0;
			for (Msg m : c.messages.subList(Math.max(c.seen.getOrDefault(u.id, 0), c.cleared.getOrDefault(u.id, 0)), c.messages.size()))
				if (m.senderId != u.id)
					unread++;
			out.put(obj("conversation_id", c.id, "conversation_type", type(c),
					"conversation_last_message", last == null ? "" : last.text,
					"conversation_last_message_format", last == null ? "" : last.format,
					"conversation_last_message_sent_at", lastAt(c, u),
					"conversation_last_message_type", last == null ? "TEXT" : last.type,
					"conversation_picture", picture(c, u), "unread_messages", unread,
					"sender_mobile_number", other != null ? other.phone : last == null ? "" : phone(last.senderId),
					"conversation_group_name", c.group ? c.name : "", "is_admin", c.adminId == u.id ? 1 : 0,
					"blocking_state", blocking(c, u)));
		}
		return obj("conversation_list", out);
	}

	/** The getConversation answer: one page counted back from the newest message, oldest first. */
	private JSONObject conversation(Conv c, User u, int limit, int offset) {
		List<Msg> vis = visible(c, u);
		int end = Math.max(0, vis.size() - offset), start = Math.max(0, end - limit);
		JSONArray list = new JSONArray();
		for (Msg m : vis.subList(start, end)) {
			User sender = _users.get(m.senderId);
			list.put(obj("message_id", m.id, "message_text", m.text, "message_type", m.type.toLowerCase(),
					"message_sent_at", String.valueOf(m.sentAt), "sender_number", sender == null ? "" : sender.phone,
					"sender_profile_picture", sender == null ? "" : sender.picture, "message_colour_format", m.format,
					"is_preset_message", m.preset ? "1" : "0"));
		}
		User other = other(c, u);
		return obj("conversation", obj("messages_list", list, "message_count", vis.size(), "conversation_id", c.id,
				"conversation_type", type(c), "is_admin", c.adminId == u.id ? 1 : 0,
				"other_user", other == null ? "" : other.phone, "conversation_name", c.group ? c.name : "",
				"conversation_picture", picture(c, u), "blocking_state", blocking(c, u)));
	}

	private Object initializeSingleMessage(Req r, User u) {
		User other = _users.get(num(r, "receiver_id"));
		if (other == null)
			throw new Fail("RECEIVER_NOT_FOUND", r.p("receiver_id"));
		if (other == u)
			throw new Fail("SELF_CHAT_NOT_ALLOWED", "self");
		Conv c = single(u.id, other.id);
		if (c.blockers.contains(other.id))
			throw new Fail("RECEIVER_HAS_BLOCKED_YOU", "blocked");
		return conversation(c, u, 100, 0);
	}

	private Object setBlockingState(Req r, User u) {
		Conv c;
		if (!r.p("conversation_id").isEmpty()) {
			c = memberConv(num(r, "conversation_id"), u);
		} else {
			User other = _users.get(num(r, "user_id"));
			if (other == null || other == u)
				throw new Fail("RECEIVER_NOT_FOUND", r.p("user_id"));
			c = single(u.id, other.id);
		}
		if (c.group)
			throw new Fail("INVALID_CONVERSATION_ID", "a group cannot be blocked");
		String action = r.p("conversation_action");
		if (action.equals("1"))
			c.blockers.add(u.id);
		else if (action.equals("0"))
			c.blockers.remove(u.id);
		else
			throw new Fail("INVALID_PARAMETER_VALUE", "conversation_action");
		return new JSONObject();
	}

	private Object deleteConversation(Req r, User u) {
		Conv c = memberConv(num(r, "conversation_id"), u);
		if (c.group) {
			c.members.remove(Long.valueOf(u.id));
			c.seen.remove(u.id);
			c.cleared.remove(u.id);
			if (c.members.isEmpty())
				_convs.remove(c.id);
		} else {
			c.cleared.put(u.id, c.messages.size());
		}
		return new JSONObject();
	}

	private Object groupInfo(Conv c, User u) {
		JSONArray people = new JSONArray();
		for (long id : c.members) {
			User m = _users.get(id);
			people.put(obj("email", m.email, "user_id", m.id, "user_phone_number", m.phone,
					"profile_picture_thumb", m.thumb, "profile_picture", m.picture));
		}
		return obj("group_info", obj("is_admin", c.adminId == u.id ? 1 : 0, "group_id", c.id, "group_name", c.name,
				"creater_id", c.adminId, "group_picture", c.picture, "group_picture_thumb", c.thumb),
				"group_participants", people);
	}

	private Object editGroup(Req r, User u) {
		Conv c = adminGroup(r, u);
		String name = need(r, "group_name");
		List<Long> members = memberList(r, u);
		if (r.files.containsKey("group_picture")) {
			String[] pictures = savePicture(r.files.get("group_picture"), "group");
			c.picture = pictures[0];
			c.thumb = pictures[1];
		}
		c.name = name;
		for (long id : c.members)
			if (!members.contains(id))
				push(_users.get(id), "remove_group_you", c.id, u.phone + " has removed you from the group " + name,
						"sender_id", u.phone);
		c.members.clear();
		c.members.addAll(members);
		return new JSONObject();
	}

	private Object createGroup(Req r, User u) {
		Conv c = new Conv();
		c.name = need(r, "group_name");
		c.members.addAll(memberList(r, u));
		if (r.files.containsKey("group_picture")) {
			String[] pictures = savePicture(r.files.get("group_picture"), "group");
			c.picture = pictures[0];
			c.thumb = pictures[1];
		}
		c.id = ++_convSeq;
		c.group = true;
		c.adminId = u.id;
		c.createdAt = System.currentTimeMillis();
		_convs.put(c.id, c);
		return conversation(c, u, 100, 0);
	}

	/** group_member_id_list ("5,9,12") plus the admin, who stays a member. */
	private List<Long> memberList(Req r, User admin) {
		List<Long> ids = new ArrayList<>();
		ids.add(admin.id);
		for (String s : r.p("group_member_id_list").split(",")) {
			if (s.trim().isEmpty())
				continue;
			long id;
			try {
				id = Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				throw new Fail("INVALID_PARAMETER_VALUE", "group_member_id_list");
			}
			if (!_users.containsKey(id))
				throw new Fail("INVALID_PARAMETER_VALUE", "no user " + id);
			if (!ids.contains(id))
				ids.add(id);
		}
		return ids;
	}

	private Conv group(Req r, User u) {
		Conv c = _convs.get(num(r, "group_id"));
		if (c == null || !c.group || !c.members.contains(u.id))
			throw new Fail("GROUP_NOT_FOUND", r.p("group_id"));
		return c;
	}

	private Conv adminGroup(Req r, User u) {
		Conv c = group(r, u);
		if (c.adminId != u.id)
			throw new Fail("UNAUTHORIZED_REQUEST", "only the group admin may do this");
		return c;
	}

	private Conv memberConv(long id, User u) {
		Conv c = _convs.get(id);
		if (c == null || !c.members.contains(u.id))
			throw new Fail("INVALID_CONVERSATION_ID", String.valueOf(id));
		return c;
	}

	/** The single conversation of two users, made when they have none. */
	private Conv single(long a, long b) {
		for (Conv c : _convs.values())
			if (!c.group && c.members.contains(a) && c.members.contains(b))
				return c;
		Conv c = new Conv();
		c.id = ++_convSeq;
		c.createdAt = System.currentTimeMillis();
		c.members.add(a);
		c.members.add(b);
		_convs.put(c.id, c);
		return c;
	}

	private List<Msg> visible(Conv c, User u) {
		return c.messages.subList(Math.min(c.cleared.getOrDefault(u.id, 0), c.messages.size()), c.messages.size());
	}

	private long lastAt(Conv c, User u) {
		List<Msg> vis = visible(c, u);
		return vis.isEmpty() ? c.createdAt : vis.get(vis.size() - 1).sentAt;
	}

	private User other(Conv c, User u) {
		if (c.group)
			return null;
		for (long id : c.members)
			if (id != u.id)
				return _users.get(id);
		return null;
	}

	private String picture(Conv c, User u) {
		User other = other(c, u);
		return c.group ? c.picture : other == null ? "" : other.picture;
	}

	/** 0 unblocked, 1 the viewer blocked, 2 the other user blocked the viewer. */
	private int blocking(Conv c, User u) {
		User other = other(c, u);
		return c.blockers.contains(u.id) ? 1 : other != null && c.blockers.contains(other.id) ? 2 : 0;
	}

	private static String type(Conv c) {
		return c.group ? "group" : "single";
	}

	private String phone(long userId) {
		User u = _users.get(userId);
		return u == null ? "" : u.phone;
	}

	// ---- relay

	/** Pusher channel authorisation for a member of the channel's conversation. */
	synchronized String authorize(Req r) {
		if (!API_KEY.equals(r.p("api_key")))
			throw new Fail("UNAUTHORIZED_REQUEST", "unknown api key");
		User u = me(r);
		String channel = r.p("channel_name"), socket = r.p("socket_id");
		Conv c = channelConv(channel);
		if (c == null || !c.members.contains(u.id) || socket.isEmpty())
			throw new Fail("UNAUTHORIZED_REQUEST", "not a member of " + channel);
		String auth;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The auth has the shape Pusher uses for private channels, key then a hex HMAC-SHA256
			// of socket id and channel, but it is signed with a secret drawn at random for each
			// Store, not an app secret. A real Pusher server could not verify it; only this
			// relay's grant lookup accepts it.
			mac.init(new SecretKeySpec(_secret, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal((socket + ":" + channel).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			auth = PUSHER_APP_KEY + ":" + hex;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		_grants.put(socket + " " + channel, new Grant(auth, u.id));
		return auth;
	}

	/** The user an issued auth stands for, or null when the auth was not issued for this socket and channel. */
	synchronized Long subscriber(String socket, String channel, String auth) {
		Grant g = _grants.get(socket + " " + channel);
		Conv c = channelConv(channel);
		return g != null && g.auth.equals(auth) && c != null && c.members.contains(g.userId) ? g.userId : null;
	}

	/**
	 * Keeps a relayed client-message as a message of the channel's conversation; false (not to be
	 * relayed) when the other user of a single conversation has blocked the sender.
	 */
	synchronized boolean relayed(String channel, long userId, JSONObject d) {
		Conv c = channelConv(channel);
		String type = d.optString("message_type").toUpperCase();
		if (c != null && !c.group && c.blockers.stream().anyMatch(id -> id != userId))
			return false;
		if (c == null || !c.members.contains(userId) || !(type.equals("TEXT") || type.equals("IMAGE") || type.equals("SYSTEM")))
			return true;
		Msg m = new Msg();
		m.id = ++_msgSeq;
		m.senderId = userId;
		m.type = type;
		m.text = d.optString("message_text");
		m.format = d.optString("message_colour_format");
		m.preview = d.optString("attachment_preview_image");
		m.sentAt = Math.round(d.optDouble("message_sent_at", System.currentTimeMillis()));
		c.messages.add(m);
		log("RELAY message " + m.id + " kept in " + channel);
		for (long id : c.members)
			if (id != userId)
				push(_users.get(id), type(c), c.id, m.text, "sender_id", phone(userId));
		return true;
	}

	private Conv channelConv(String channel) {
		Matcher m = CHANNEL.matcher(channel);
		if (!m.matches())
			return null;
		Conv c = _convs.get(Long.parseLong(m.group(2)));
		return c != null && type(c).equals(m.group(1)) ? c : null;
	}

	// ---- preset messages

	private void fillPreset(Preset p, Req r) {
		User receiver = _users.get(num(r, "receiver_id"));
		if (receiver == null)
			throw new Fail("RECEIVER_NOT_FOUND", r.p("receiver_id"));
		long at = num(r, "date_time");
		boolean reminder = r.p("reminder").equals("1");
		long reminderAt = reminder ? num(r, "reminder_date_time") : 0;
		p.text = need(r, "message");
		p.receiverId = receiver.id;
		p.at = at;
		p.reminder = reminder;
		if (p.reminderAt != reminderAt)
			p.reminded = false;
		p.reminderAt = reminderAt;
		p.format = r.p("message_colour_format");
	}

	private Preset ownPreset(Req r, User u, boolean unsent) {
		Preset p = _presets.get(num(r, "message_id"));
		if (p == null || p.ownerId != u.id || unsent && p.sent)
			throw new Fail("REQUESTED_DATA_DOES_NOT_EXIST", "no preset message " + r.p("message_id"));
		return p;
	}

	private Object presets(User u) {
		JSONArray out = new JSONArray();
		for (Preset p : _presets.values()) {
			if (p.ownerId != u.id)
				continue;
			User receiver = _users.get(p.receiverId);
			out.put(obj("message_id", p.id, "message_text", p.text, "message_colour_format", p.format,
					"is_preset_message_sent", p.sent ? 1 : 0, "preset_timestamp", String.valueOf(p.at),
					"receiver_number", receiver.phone, "receiver_profile_picture", receiver.picture,
					"is_reminder_on", p.reminder ? 1 : 0, "reminder_timestamp", p.reminder ? String.valueOf(p.reminderAt) : ""));
		}
		if (out.length() == 0)
			throw new Fail("REQUESTED_DATA_DOES_NOT_EXIST", "no preset messages");
		return obj("preset_messages", out);
	}

	/**
	 * The timer's work: a preset whose reminder time has passed reminds its sender; one whose time
	 * has passed becomes a message of the single conversation, reads as sent, and both users are told.
	 */
	synchronized void sendPresets() {
		long now = System.currentTimeMillis();
		for (Preset p : _presets.values()) {
			User owner = _users.get(p.ownerId), receiver = _users.get(p.receiverId);
			if (p.sent || receiver == null)
				continue;
			if (p.reminder && !p.reminded && p.reminderAt * 1000 <= now) {
				p.reminded = true;
				long minutes = Math.max(1, (p.at * 1000 - now + 59999) / 60000);
				push(owner, "reminder", p.id, "The system will send your preset message \"" + p.text + "\" in " + minutes
						+ (minutes == 1 ? " minute." : " minutes."));
			}
			if (p.at * 1000 > now)
				continue;
			p.sent = true;
			Msg m = new Msg();
			m.id = ++_msgSeq;
			m.senderId = p.ownerId;
			m.type = "TEXT";
			m.text = p.text;
			m.format = p.format;
			m.preview = "";
			m.preset = true;
			m.sentAt = p.at * 1000;
			Conv c = single(p.ownerId, p.receiverId);
			c.messages.add(m);
			log("PRESET message " + p.id + " delivered in private-single_" + c.id);
			push(receiver, "preset_received", c.id, p.text, "sender_id", owner.phone, "colour_format", p.format);
			push(owner, "preset_delivered", c.id, "The preset message has been sent to " + receiver.phone,
					"preset_message", p.text, "colour_format", p.format);
		}
	}

	// ---- GCM

	/** Sends a GCM message (action, actionId, msg and other name, value pairs) to the user's push_token. */
	private void push(User to, String action, long actionId, String msg, String... more) {
		if (to == null || to.pushToken.isEmpty())
			return;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("action", action);
		m.put("actionId", String.valueOf(actionId));
		m.put("msg", msg);
		for (int i = 0; i < more.length; i += 2)
			m.put(more[i], more[i + 1]);
		_gcm.computeIfAbsent(to.pushToken, k -> new ArrayList<>()).add(m);
		log("GCM to user " + to.id + ": " + m);
	}

	/** The GCM messages sent to that registration id since it was last asked. */
	synchronized List<Map<String, String>> gcm(String registrationId) {
		List<Map<String, String>> sent = _gcm.remove(registrationId);
		return sent == null ? new ArrayList<>() : sent;
	}

	// ---- pictures

	/** Keeps the picture and a thumbnail; returns their URLs. */
	private String[] savePicture(Upload up, String prefix) {
		if (up == null || up.bytes.length == 0)
			throw new Fail("INVALID_IMAGE", "no picture");
		Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(up.fileName);
		String base = prefix + "_" + (++_mediaSeq), name = base + "." + (ext.find() ? ext.group(1).toLowerCase() : "jpg");
		String thumb = base + "_thumb.jpg";
		_media.put(name, up.bytes);
		_media.put(thumb, thumbnail(up.bytes));
		return new String[] {MEDIA_URL + name, MEDIA_URL + thumb};
	}

	private static byte[] thumbnail(byte[] picture) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
			if (in == null)
				return picture;
			double scale = Math.min(1.0, 200.0 / Math.max(in.getWidth(), in.getHeight()));
			int w = Math.max(1, (int) (in.getWidth() * scale)), h = Math.max(1, (int) (in.getHeight() * scale));
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(in, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", bytes);
			return bytes.toByteArray();
		} catch (IOException | RuntimeException e) {
			return picture;
		}
	}

	// ---- parameters

	private User me(Req r) {
		Long id = _tokens.get(r.p("access_token"));
		if (id == null || !_users.containsKey(id))
			throw new Fail("INVALID_ACCESS_TOKEN", "unknown access token");
		return _users.get(id);
	}

	private static String need(Req r, String name) {
		String v = r.p(name);
		if (v.isEmpty())
			throw new Fail("INVALID_PARAMETER_VALUE", name + " is required");
		return v;
	}

	private static long num(Req r, String name) {
		try {
			return Long.parseLong(need(r, name));
		} catch (NumberFormatException e) {
			throw new Fail("INVALID_PARAMETER_VALUE", name + " is not a number");
		}
	}

	private static int limit(Req r) {
		return r.p("limit").isEmpty() ? 100 : (int) num(r, "limit");
	}

	private static int offset(Req r) {
		return r.p("offset").isEmpty() ? 0 : (int) num(r, "offset");
	}

	private static String strip(String phone) {
		return phone.replaceAll("[^\\d+]", "");
	}

	/** The last 9 digits, as the app matches numbers; null when shorter. */
	private static String last9(String phone) {
		String d = phone.replaceAll("\\D", "");
		return d.length() < 9 ? null : d.substring(d.length() - 9);
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(_random.nextInt(10));
		return s.toString();
	}
}
