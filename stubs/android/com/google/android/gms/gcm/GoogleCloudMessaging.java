// Stand-in for Google Play services' GoogleCloudMessaging (a part of the device): register gives
// this app install's registration id (made once at random, kept in SharedPreferences), and
// getMessageType reads a received GCM intent as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES_NAME = "gcm_stand_in";
	private static final String PREF_REGISTRATION_ID = "registration_id";

	private final Context _context;

	private GoogleCloudMessaging(Context context) {
		_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			String registrationId = preferences.getString(PREF_REGISTRATION_ID, null);
			if (registrationId == null) {
				byte[] token = new byte[48];
				new SecureRandom().nextBytes(token);
				registrationId = Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				preferences.edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
			}
			return registrationId;
		}
	}

	/** Null for an intent that is not a received GCM message; an absent type means a message. */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
