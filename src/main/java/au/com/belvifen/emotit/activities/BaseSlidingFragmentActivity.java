/*
 * Base for sliding-menu screens that checks the user's state on every resume. It syncs contacts
 * and checks Play Services, then restarts the task at login or verification if either is missing;
 * otherwise it sets authOK. While the screen is resumed, a local receiver listens for
 * "actionPushNotification" and either shows a ReminderDialog or rebroadcasts a preset-message
 * refresh. onPause unregisters that receiver.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.dialogs.ReminderDialog;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.ActivityHelper;

import com.facebook.appevents.AppEventsLogger;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Locale;

import org.json.JSONArray;

public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity{

	private static final String LOG_TAG = "BaseSlidingFragmentActivity";
	/**
	 * Only becomes true in onResume for a logged-in, verified user, and nothing here resets it.
	 */
	protected boolean authOK = false;
    public static final String PRESETMESSAGE = "presetmessage";
    
	/**
	 * Returns true and shows a connectivity toast when the data is null; returns false otherwise.
	 */
	public boolean dataIsNull(JSONArray data){
		boolean isNull = false;
		if(data == null){
			isNull = true;
			Helper.showToast(this, "Unable to process request due to a connectivity issue. Please try again later.");
		}
		return isNull;
	}
	abstract void onGetJSONException(String webServiceAction, String errorMessage);
	
	private final BaseBroadcastReceiver _gcmReceiver = new BaseBroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        super.onReceive(context, intent);	

	        // Expects an "extraGCMData" bundle whose gcm_msg entry is matched as lowercase text
	        // against two fixed phrases; any other message does nothing.
	        Bundle extras = intent.getBundleExtra("extraGCMData");
	        String msg = extras.getString(getString(R.string.gcm_msg));
	        if ((msg.toLowerCase(Locale.getDefault())).contains("system will send your preset message")){
	            ReminderDialog rd = new ReminderDialog();
	            // The whole push bundle becomes the dialog's arguments.
	            rd.setArguments(extras);
	            rd.show(getFragmentManager(), "ReminderDialog");
	        } else if ((msg.toLowerCase(Locale.getDefault())).contains("the preset message has been sent")){
	        	
	        	 Intent intentPresetSentMessage = new Intent("actionRefreshPresetMessages");
	        	 // Lets other screens reload their preset messages after one has been sent.
	        	 LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentPresetSentMessage);
	        }

	    }

	};


	@Override
	public void	onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		Helper.clearUnseenNotificationsCount(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_gcmReceiver);
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the launching one.
		setIntent(intent);
		
	}

	
	@Override
	protected void onResume(){
		super.onResume();	
		Helper.syncContacts(this);
		Helper.checkPlayServices(this);
		
		if (!Helper.isLoggedIn(this)) {
			ELog.d(LOG_TAG, "user not logged in");
			try {
				ActivityHelper.clearStackAndStart(this, LoginActivity.class);
			} catch (EMLException e) {
				e.printStackTrace();
			}
		} else if (!Helper.isVerified(this)) {
			ELog.d(LOG_TAG, "user not verified");
			try {
				ActivityHelper.clearStackAndStart(this, VerificationActivity.class);
			} catch (EMLException e) {
				e.printStackTrace();
			}
		} else {
			ELog.d(LOG_TAG, "LOGGED IN; VERIFIED USER");
			ELog.d(LOG_TAG, "ID : " + Helper.getUserID(this ));
			
			authOK = true;
		}

	    // Registered even when redirecting to login or verification; onPause always unregisters
	    // it, which keeps registration tied to the resumed state.
	    LocalBroadcastManager.getInstance(this).registerReceiver(_gcmReceiver, new IntentFilter("actionPushNotification"));        
	    AppEventsLogger.activateApp(this);

	}
}
