package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import au.com.belvifen.emotit.BuildConfig;
import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.ActivityHelper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The launcher. Registers with GCM when no registration id is stored for this app version, then after
 * the splash delay goes to MainActivity on a cleared back stack (MainActivity sends a logged-out or
 * unverified user on to login or verification).
 */
public class SplashActivity extends Activity {

	private static final String LOG_TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (Helper.checkPlayServices(this) && getRegistrationId(this).isEmpty()) {
			registerInBackground(getApplicationContext());
		}

		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					ActivityHelper.clearStackAndStart(SplashActivity.this, MainActivity.class);
				} catch (EMLException e) {
					e.printStackTrace();
				}
			}
		}, BuildConfig.DEBUG ? EmotItSettings.DEBUG_SPLASH_DURATION : EmotItSettings.SPLASH_DURATION);
	}

	/**
	 * The stored registration id, or "" when there is none or it was stored by another app version.
	 */
	private static String getRegistrationId(Context context) {
		SharedPreferences prefs = Helper.getPreferences(context);
		if (prefs.getInt(EmotItSettings.PREF_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return prefs.getString(EmotItSettings.PREF_GCM_REGISTRATION_ID, "");
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers with GCM off the UI thread and stores the id with the app version it was made for.
	 */
	private static void registerInBackground(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(EmotItSettings.SENDER_ID);
					Helper.getPreferences(context).edit()
							.putString(EmotItSettings.PREF_GCM_REGISTRATION_ID, regId)
							.putInt(EmotItSettings.PREF_APP_VERSION, getAppVersion(context))
							.apply();
					ELog.d(LOG_TAG, "GCM registration id stored");
				} catch (IOException e) {
					ELog.e(LOG_TAG, "GCM registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
