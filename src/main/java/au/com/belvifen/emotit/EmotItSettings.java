/*
 * Gathers the app's constants in one place: a registration switch, image limits, splash timings,
 * preference file and key names, web service and push channel settings, media file naming, date
 * and time patterns and the database file name. Other classes read these values directly, so
 * changing a key name here changes which stored value they read.
 */
package au.com.belvifen.emotit;

// app settings
public class EmotItSettings
{
	public static final boolean ALLOW_UNVERIFIED_COUNTRY_CODE_REGISTRATION = false;

	// app members
	public static final int MAX_IMAGE_RESOLUTION = 1024;
	public static final int IMAGE_COMPRESSION = 90;

	public static final int SPLASH_DURATION = 3000;
	public static final int DEBUG_SPLASH_DURATION = 500;

	/**
	 * The PREF_ constants are the string keys used under this name; PREF_LAST_LOGIN_EMAIL stores
	 * under "pref_last_login", which differs from its constant name.
	 */
	public static final String PREFERENCES = "preferences";

    public static final String PREF_IS_VERIFY = "is_verify";
	public static final String PREF_PROFILE_PICTURE = "profile_picture";
	public static final String PREF_PROFILE_PICTURE_THUMB = "profile_picture_thumb";
    public static final String PREF_EMAIL = "email";
	public static final String PREF_EMOT_TYPE = "emot_type";
	public static final String PREF_USER_PHONE_NUMBER = "user_phone_number";
	public static final String PREF_GCM_REGISTRATION_ID = "gcm_registration_id";
	public static final String PREF_APP_VERSION = "app_version";
	public static final String PREF_USER_ID = "user_id";
	public static final String PREF_ACCESS_TOKEN = "access_token";
	public static final String PREF_UNSEEN_NOTIFICATIONS = "unseen_notifications";
	public static final String PREF_LAUNCH_COUNT = "launch_count";
	public static final String PREF_LAST_LOGIN_EMAIL = "pref_last_login";
    public static final String PREF_VERIFY_ATTEMPTS = "verify_attempts";

	public static final String WEB_SERVICE_URL = "http://api.service.example/";
	public static final String WEB_SITE_URL = "http://www.service.example/";
	public static final String WEB_API_KEY = "YOUR_WEB_API_KEY";
	public static final String PUSHER_CHANNEL_NAME_PREFIX = "private-";
	public static final String PUSHER_API_KEY = "YOUR_PUSHER_API_KEY";
	public static final String PUSHER_SECRET = "YOUR_PUSHER_SECRET";
	public static final String PUSHER_APP_ID = "YOUR_PUSHER_APP_ID";
	public static final String PUSHER_CLIENT_EVENT = "client-message";
	public static final String PUSHER_CLIENT_BLOCK = "client-action";
	/**
	 * This is an alias of PUSHER_CLIENT_BLOCK, so both resolve to "client-action" and cannot be
	 * told apart by event name alone.
	 */
	public static final String PUSHER_REMOVE_USER = PUSHER_CLIENT_BLOCK;
	public static final String DEBUG_URL = "http://bugreports.example/server.php";
	public static final int CONVERSATION_LIMIT = 100;
	public static final String DIRECTORY_MEDIA = "EmotIt";

	public static final String FILE_PREFIX = "emotit";
	public static final String FILE_FORMAT_PHOTO = ".jpg";
	public static final String DEVICE_TYPE = "ANDROID";
	public static final String CONTENT_COM_GOOGLE_ANDROID = "content://com.google.android";

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String DATE_FORMAT = "dd - MM - yyyy";
	public static final String TIME_FORMAT = "h:mm a";
	/**
	 * Joins the two patterns into "dd - MM - yyyy , h:mm a", a day-month-year date followed by a
	 * 12-hour time with an AM/PM marker.
	 */
	public static final String PRESET_MESSAGE_DATE_TIME_FORMAT = DATE_FORMAT + " , " + TIME_FORMAT;

	public static final String DATABASE_FILE_NAME = "emotit.db";
}
