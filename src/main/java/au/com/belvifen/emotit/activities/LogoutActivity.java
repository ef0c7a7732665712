/*
 * Logs the user out by starting LogoutService with the stored access token as soon as the screen
 * is created, then waits for the "actionLogout" broadcast. A successful reply clears the local
 * login through Helper.logoutUser and opens LoginActivity with a cleared stack. A failed or
 * data-less reply shows a toast and returns to MainActivity. The receiver is registered in
 * onResume and removed in onPause.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.LogoutService;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class LogoutActivity extends Activity {
	private final BaseBroadcastReceiver _logoutBroadcastReceiver = new BaseBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			if (intent.hasExtra("data")) {
				try {
					JSONArray ja = new JSONArray(intent.getStringExtra("data"));
					// Success is decided by GetJSONHelper.isSuccessful on the parsed array; both
					// outcomes leave this screen by clearing the back stack.
					if (GetJSONHelper.isSuccessful(ja)) {
						Helper.logoutUser(LogoutActivity.this);
						try {
							ActivityHelper.clearStackAndStart(LogoutActivity.this, LoginActivity.class, null);
						} catch (EMLException e) {
							e.printStackTrace();
						}
					} else {
						Helper.showToast(LogoutActivity.this, "An unexpected error occurred.");
						ActivityHelper.clearStackAndStart(LogoutActivity.this, MainActivity.class, null);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (EMLException e) {
					e.printStackTrace();
				}
			} else {
				Helper.showToast(LogoutActivity.this, "An unexpected error occurred.");
				try {
					ActivityHelper.clearStackAndStart(LogoutActivity.this, MainActivity.class, null);
				} catch (EMLException e) {
					e.printStackTrace();
				}
			}
		}

	};

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content
		setContentView(R.layout.activity_logout);
		// Service
		Intent intent = new Intent(this, LogoutService.class);
		// Sent with extraAuthorizedOnly true, unlike the login request, which sends false.
		intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
		intent.putExtra("extraAction", "logOut");
		intent.putExtra("extraAuthorizedOnly", true);
		intent.putExtra("extraForce", 0);
		startService(intent);
	}

	/**
	 * Unregisters in both branches; if the user is no longer logged in at this point, it also
	 * starts LoginActivity with a cleared stack.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Receiver
		if (Helper.isLoggedIn(this)) {
			LocalBroadcastManager.getInstance(LogoutActivity.this).unregisterReceiver(_logoutBroadcastReceiver);
		} else {
			LocalBroadcastManager.getInstance(LogoutActivity.this).unregisterReceiver(_logoutBroadcastReceiver);
			try {
				ActivityHelper.clearStackAndStart(this, LoginActivity.class, null);
			} catch (EMLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		// Registered on every resume, so it pairs with the unregister in onPause.
		super.onResume();
		// Register receiver
		LocalBroadcastManager.getInstance(LogoutActivity.this).registerReceiver(_logoutBroadcastReceiver, new IntentFilter("actionLogout"));
	}
}
