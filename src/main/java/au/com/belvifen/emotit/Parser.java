/*
 * Turns JSON server responses into the app's model objects: contacts, conversations, group info
 * with participants, single messages and preset messages. Each key name is read from a string
 * resource through the Context, so the JSON field names live in resources rather than in this
 * code. Several methods open a ContactsDataSource and look up each phone number in the local
 * contacts store to fill in a display name, then close it. The list parsers log and skip an
 * element that fails, so one bad entry drops only that entry. The single-object parsers log and
 * return what they built.
 */
package au.com.belvifen.emotit;

import android.content.Context;

import au.com.belvifen.emotit.constants.MessageType;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.emotit.objects.GroupInfo;
import au.com.belvifen.emotit.objects.Message;
import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.evrevex.extensions.ELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and constants, with no instance state; each call stands alone.
 */
public class Parser {

	private static final String LOG_TAG = "Parser";
	/**
	 * getMessageType compares these against a lower-cased value, so they must stay lower case to
	 * match.
	 */
	public static final String MESSAGE_TYPE_TEXT = "text";
	public static final String MESSAGE_TYPE_IMAGE = "image";
	public static final String MESSAGE_TYPE_SYSTEM = "system";

	public static ArrayList<Contact> parseContacts(Context context, JSONArray result) {
		ArrayList<Contact> contacts = new ArrayList<>();

		for (int i = 0; i < result.length(); i++) {

			try {
				JSONObject jsonObject = result.getJSONObject(i);
				Contact contact = new Contact();

				// The user id arrives as a string and is parsed, so "42" becomes 42L; a
				// JSONException skips this element only.
				contact.userID = Long.parseLong(jsonObject.getString(context.getString(R.string.wsp_user_id)));
				contact.profilePictureURL = jsonObject.getString(context.getString(R.string.wsp_profile_picture_url));
				contact.phoneNumber = jsonObject.getString(context.getString(R.string.wsp_mobile_number));

				contacts.add(contact);
			} catch (JSONException e) {
				e.printStackTrace();
				ELog.e(LOG_TAG, "parseContacts failed to parse");
			}
		}

		return contacts;
	}

	/**
	 * Fills the passed-in conversation in place and returns that same object. On a JSON or number
	 * error partway through, the fields set before the failure stay set and the rest keep their
	 * previous values.
	 */
	public static Conversation parseConversation(Context context, Conversation conversation, JSONObject result) {

		// Declared outside the try so the finally block can close it; the null check covers a
		// failure before it is created.
		ContactsDataSource cds = null;
		try {
			JSONObject jsonObject = result.getJSONObject(context.getString(R.string.wsp_conversation));

			ArrayList<Message> ms = new ArrayList<>();
			JSONArray ja = jsonObject.getJSONArray(context.getString(R.string.messages_list));
			cds = new ContactsDataSource(context);
			cds.open();
			for (int i = 0; i < ja.length(); i++) {

				JSONObject jo = ja.getJSONObject(i);
				Message m = new Message();
				m.setColorFormat(jo.optString(context.getString(R.string.wsp_message_colour_format)));
				m.setId(jo.getLong(context.getString(R.string.wsp_message_id)));
				// Only the exact string "1" marks a preset message; a missing key or any other
				// value gives false.
				m.setPresetMessage(jo.optString(context.getString(R.string.wsp_is_preset_messsage)).equals("1"));
				m.setSenderNumber(jo.optString(context.getString(R.string.wsp_sender_number)));
				// Compares the raw sender number with the user's own number by exact string
				// equality, so the same number in another format counts as someone else.
				m.setMe(isMe(context, m.getSenderNumber()));
				m.setSenderProfilePicture(jo.optString(context.getString(R.string.wsp_sender_profile_picture)));
				m.setSentAt(Long.parseLong(jo.getString(context.getString(R.string.wsp_message_sent_at))));

				String text = jo.getString(context.getString(R.string.wsp_message_text));
				// If localizing the numbers fails, the text is kept as received rather than
				// dropping the message.
				try {
					text = Helper.localizePhoneNumbers(context, text);
				} catch (EmotItException e) {
					e.printStackTrace();
				}
				m.setText(text);

				m.setType(getMessageType(context, jo));

				// system messages have no sender to look up
				if (m.getType() != MessageType.SYSTEM) {
					try {
						Contact c = cds.readContact(Helper.getLikePhoneNumber(m.getSenderNumber()));
						if (c != null)
							m.setSenderDisplayName(c.displayName);
					} catch (EmotItException e) {
						e.printStackTrace();
						// A failed contact lookup skips this message entirely: it is not added to
						// the list.
						continue;
					}
				}

				ms.add(m);
			}

			// Sorting happens after the loop, so the final order comes from MessagesComparatorAsc,
			// not from the order of the JSON array.
			Collections.sort(ms, new MessagesComparatorAsc());
			conversation.setMessages(ms);
			conversation.setMessageCount(jsonObject.getInt(context.getString(R.string.wsp_message_count)));

			// An id of 0 is treated as not yet loaded, so every header field is copied. Once an id
			// is set, later calls refresh only the other user and the blocking state and leave the
			// rest as they are.
			if (conversation.getId() == 0) {
				conversation.setBlockingState(jsonObject.optInt(context.getString(R.string.wsp_blocking_state)));
				conversation.setGroupName(jsonObject.optString(context.getString(R.string.wsp_conversation_name)));
				conversation.setId(jsonObject.getLong((context.getString(R.string.wsp_conversation_id))));
				conversation.setIsAdmin(jsonObject.getInt(context.getString(R.string.wsp_is_admin)));
				conversation.setOtherUser(jsonObject.optString(context.getString(R.string.wsp_other_user)));
				conversation.setPicture(jsonObject.optString(context.getString(R.string.wsp_convertsation_picture)));
				conversation.setType(jsonObject.getString(context.getString(R.string.wsp_conversation_type)));
			} else {
				conversation.setOtherUser(jsonObject.optString(context.getString(R.string.wsp_other_user)));
				conversation.setBlockingState(jsonObject.optInt(context.getString(R.string.wsp_blocking_state)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ELog.e(LOG_TAG, "parseConversation failed to parse");
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ELog.e(LOG_TAG, "parseConversation failed to parse");
		} finally {
			if (cds != null)
				cds.close();
		}

		return conversation;
	}

	/**
	 * One data source serves the whole loop. A failing element is logged and skipped while the
	 * rest are still parsed.
	 */
	public static ArrayList<Conversation> parseConversations(Context context, JSONArray result) {

		ArrayList<Conversation> cs = new ArrayList<>();
		// Declared outside the loop so the catch blocks can log the JSON that was being parsed.
		JSONObject jo = null;
		ContactsDataSource cds = new ContactsDataSource(context);
		cds.open();
		for (int i = 0; i < result.length(); i++) {

			try {
				jo = result.getJSONObject(i);

				Conversation c = new Conversation();

				c.setGroupName(jo.optString(context.getString(R.string.wsp_convetsation_group_name)));
				c.setId(jo.getLong(context.getString(R.string.wsp_conversation_id)));
				c.setIsAdmin(jo.optInt(context.getString(R.string.wsp_is_admin)));

				String lm = jo.getString(context.getString(R.string.wsp_conversation_last_message));
				// Unlike in the message parsers, a localization failure here is not caught inline.
				// It reaches the EmotItException handler below and drops the whole conversation.
				lm = Helper.localizePhoneNumbers(context, lm);

				c.setLastMessage(lm);
				c.setLastMessageFormat(jo.getString(context.getString(R.string.wsp_conversation_last_message_format)));
				c.setLastMessageSentAt(jo.getLong(context.getString(R.string.wsp_conversation_last_message_sent_at)));
				c.setLastMessageType(jo.getString(context.getString(R.string.wsp_conversation_last_message_type)));
				c.setPicture(jo.getString(context.getString(R.string.wsp_conversation_picture)));
				c.setType(jo.getString(context.getString(R.string.wsp_conversation_type)));
				c.setUnreadMessages(jo.getInt(context.getString(R.string.wsp_unread_messages)));
				c.setSenderMobileNumber(jo.optString(context.getString(R.string.wsp_sender_mobile_number)));
				c.setBlockingState(jo.optInt(context.getString(R.string.wsp_blocking_state)));

				// Only "single" conversations, matched case-insensitively, get an other-user name:
				// the contact's display name if the number is found, otherwise the raw sender
				// number. Other types leave it unset.
				if (c.getType().toLowerCase(Locale.getDefault()).equals("single")) {

					Contact contact = cds.readContact(Helper.getLikePhoneNumber(c.getSenderMobileNumber()));

					if (contact != null)
						c.setOtherUser(contact.displayName);
					else c.setOtherUser(c.getSenderMobileNumber());

				}

				cs.add(c);

			} catch (JSONException e) {
				e.printStackTrace();
				if (jo != null)
					ELog.w(LOG_TAG, jo + " failed to parse");
			} catch (EmotItException e) {
				e.printStackTrace();
				if (jo != null)
					ELog.w(LOG_TAG, jo + " failed to parse");
			}
		}
		cds.close();

		return cs;
	}

	/**
	 * Group fields come from a nested object, while the participant array is read from the
	 * top-level result. On a JSON error, the GroupInfo is still returned with whatever fields were
	 * set before the failure.
	 */
	public static GroupInfo parseGroupInfo(Context context, JSONObject result) {

		GroupInfo gi = new GroupInfo();
		try {
			JSONObject jo = result.getJSONObject(context.getString(R.string.wsp_group_info));

			gi.setAdmin(jo.getInt(context.getString(R.string.wsp_is_admin)) != 0);
			gi.setId(jo.getLong(context.getString(R.string.wsp_group_id)));
			gi.setName(jo.getString(context.getString(R.string.wsp_group_name)));

			// The creator id read from the nested group object is passed down so parseParticipants
			// can flag that participant as admin.
			gi.setParticipants(parseParticipants(context, result.getJSONArray(context.getString(R.string.wsp_group_participants)), jo.getInt((context.getString(R.string.creater_id)))));

			gi.setPicture(jo.getString(context.getString(R.string.wsp_group_picture)));
			gi.setThumb(jo.getString(context.getString(R.string.wsp_group_picture_thumb)));

		} catch (JSONException e) {
			e.printStackTrace();
			ELog.e(LOG_TAG, "parseGroupInfo failed to parse");
		}
		return gi;
	}

	/**
	 * Parses one message from a raw JSON string. It returns null on a JSON or number error, so
	 * callers must check for null.
	 */
	public static Message parseMessage(Context context, String data) {
		Message m = null;
		try {
			JSONObject jo = new JSONObject(data);
			m = new Message();
			m.setColorFormat(jo.optString(context.getString(R.string.wsp_message_colour_format)));
			// Always false here; unlike parseConversation, the sender is not compared with the
			// user's number.
			m.setMe(false);
			m.setPresetMessage(jo.getString(context.getString(R.string.wsp_is_preset_messsage)).equals("1"));
			m.setSenderNumber(jo.getString(context.getString(R.string.wsp_sender_number)));
			m.setSenderProfilePicture(jo.getString(context.getString(R.string.wsp_sender_profile_picture)));
			// Read as a double and cast, so any fractional part is truncated: 1700000000.9 becomes
			// 1700000000. This key is a literal rather than a resource.
			m.setSentAt((long) jo.getDouble("message_sent_at"));

			String text = jo.getString(context.getString(R.string.wsp_message_text));
			try {
				text = Helper.localizePhoneNumbers(context, text);
			} catch (EmotItException e) {
				e.printStackTrace();
			}
			m.setText(text);

			m.setType(getMessageType(context, jo));

			// system messages have no sender to look up
			if (m.getType() != MessageType.SYSTEM) {

				// The data source is opened only for non-system messages and closed right after
				// the single lookup.
				ContactsDataSource cds = new ContactsDataSource(context);
				cds.open();
				try {
					Contact c = cds.readContact(Helper.getLikePhoneNumber(m.getSenderNumber()));
					if (c != null)
						m.setSenderDisplayName(c.displayName);
				} catch (EmotItException e) {
					e.printStackTrace();
				}
				cds.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ELog.e(LOG_TAG, data + " failed to parse");
			m = null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ELog.e(LOG_TAG, data + " failed to parse");
			m = null;
		}

		return m;
	}

	/**
	 * Throws only when the preset array itself is missing. An element that fails on JSON, number
	 * or substring errors is logged and skipped.
	 */
	public static ArrayList<PresetMessage> parsePresetMessages(Context context, JSONObject result) throws EmotItException {
		JSONArray ja;
		try {
			ja = result.getJSONArray(context.getString(R.string.wsp_preset_messages));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new EmotItException(("failed to parse preset messages; data : " + result.toString()));
		}

		ArrayList<PresetMessage> presetMessages = new ArrayList<>();
		ContactsDataSource cds = new ContactsDataSource(context);
		cds.open();

		for (int i = 0; i < ja.length(); i++) {

			try {
				JSONObject jo = ja.getJSONObject(i);

				PresetMessage pm = new PresetMessage();

				pm.setColorFormat(jo.getString(context.getString(R.string.wsp_message_colour_format)));
				pm.setMessageID(jo.getLong(context.getString(R.string.wsp_message_id)));
				// Only the value 1 counts as true for both flags; 0 or any other number gives
				// false.
				pm.setPresetMessageSent(jo.getInt(context.getString(R.string.wsp_is_preset_message_sent)) == 1);
				pm.setPresetTimestamp(Long.parseLong(jo.getString(context.getString(R.string.wsp_preset_timestamp))));
				pm.setReceiverNumber(jo.getString(context.getString(R.string.wsp_receiver_number)));
				pm.setReceiverProfilePicture(jo.getString(context.getString(R.string.wsp_receiver_profile_picture)));
				pm.setReminderOn(jo.getInt(context.getString(R.string.wsp_is_reminder_on)) == 1);

				// The reminder timestamp is read only when the reminder is on; otherwise it keeps
				// its default.
				if (pm.isReminderOn())
					pm.setReminderTimestamp(Long.parseLong(jo.getString(context.getString(R.string.wsp_reminder_timestamp))));

				// A literal key rather than a string resource.
				pm.setText(jo.getString("message_text"));

				// look up the receiver by the last 9 digits of the number
				Contact c = cds.readContact(pm.getReceiverNumber().substring(pm.getReceiverNumber().length() - 9,
						pm.getReceiverNumber().length()));
				if (c != null)
					pm.setReceiverDisplayName(c.displayName);

				presetMessages.add(pm);

			} catch (JSONException e) {
				e.printStackTrace();
				ELog.e(LOG_TAG, "parsePresetMessages failed to parse; error : " + e.getMessage());
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				ELog.e(LOG_TAG, "parsePresetMessages failed to parse; error : " + e.getMessage());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				ELog.e(LOG_TAG, "parsePresetMessages failed to parse; error : " + e.getMessage());
			}
		}

		cds.close();

		return presetMessages;
	}

	/**
	 * Maps text, image and system to 0, 1 and 2, case-insensitively. Any other value throws a
	 * JSONException, which the callers handle as a failed parse.
	 */
	private static int getMessageType(Context context, JSONObject jo) throws JSONException {

		int type;
		String t = jo.getString(context.getString(R.string.wsp_message_type)).toLowerCase(Locale.getDefault());

		if (t.equals(MESSAGE_TYPE_TEXT)) {
			type = MessageType.TEXT;
		} else if (t.equals(MESSAGE_TYPE_IMAGE)) {
			type = MessageType.IMAGE;
		} else if (t.equals(MESSAGE_TYPE_SYSTEM)) {
			type = MessageType.SYSTEM;
		} else
			throw new JSONException("could not determine message type");

		return type;
	}

	/**
	 * Builds one Contact per participant and fills its display name from the local contacts store.
	 * A participant that fails is logged and left out.
	 */
	private static ArrayList<Contact> parseParticipants(Context context, JSONArray jsonArray, int creatorID) {

		ArrayList<Contact> ps = new ArrayList<>();
		JSONObject jo = null;
		ContactsDataSource cds = new ContactsDataSource(context);
		cds.open();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jo = jsonArray.getJSONObject(i);
				Contact c = new Contact();
				c.email = jo.getString(context.getString(R.string.wsp_email));
				c.userID = jo.getLong(context.getString(R.string.wsp_user_id));
				c.phoneNumber = jo.getString(context.getString(R.string.wsp_user_phone_number));
				c.photoThumbnailURI = jo.getString(context.getString(R.string.wsp_profile_picture_thumb));
				c.profilePictureURL = jo.getString(context.getString(R.string.wsp_profile_picture));
				// The int creator id is widened to long for the comparison, so exactly the
				// participants whose userID equals it are marked admin.
				c.isAdmin = c.userID == creatorID;

				Contact cc = cds.readContact(Helper.getLikePhoneNumber(c.phoneNumber));
				if (cc != null)
					c.displayName = cc.displayName;

				ps.add(c);

			} catch (JSONException e) {
				e.printStackTrace();
				if (jo != null)
					ELog.w(LOG_TAG, jo + " failed to parse");
			} catch (EmotItException e) {
				e.printStackTrace();
				if (jo != null)
					ELog.w(LOG_TAG, jo + " failed to parse");
			}
		}
		cds.close();

		return ps;
	}

	/**
	 * Exact string comparison with the stored user number; no normalization is done, so formatting
	 * must match.
	 */
	private static boolean isMe(Context context, String senderNumber) {
		return senderNumber.equals(Helper.getUserPhoneNumber(context));
	}

}
