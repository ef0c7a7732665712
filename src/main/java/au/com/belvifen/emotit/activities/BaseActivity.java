package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.dialogs.ReminderDialog;
import au.com.belvifen.emotit.listeners.ReminderDialogListener;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.ActivityHelper;

import com.facebook.appevents.AppEventsLogger;

import java.util.Locale;

import org.json.JSONArray;

/**
 * Common parent class for the activities in Emotit.
 */
public abstract class BaseActivity extends Activity implements ReminderDialogListener {
   /**
    * Base for Emotit screens: it gates on login and verification, listens for push broadcasts
    * while in the foreground, and tracks app activation.
    */
   private static final String LOG_TAG = "BaseActivity";

   public static final String PRESETMESSAGE = "presetmessage";
   /**
    * Intent extra holding the push notification data bundle...
    */
   public static final String EXTRA_GCM_DATA = "extraGCMData";
   /**
    * Handles push notifications...
    */
   private final BaseBroadcastReceiver _gcmReceiver = new BaseBroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         super.onReceive(context, intent);
         //Received a push notification...
         Bundle bundle = intent.getBundleExtra(BaseActivity.EXTRA_GCM_DATA);
         // Senders must put the GCM bundle under EXTRA_GCM_DATA with a gcm_msg string. A missing
         // bundle or message throws here.
         String msg = bundle.getString(getString(R.string.gcm_msg));

         // Matched by lower-cased substring of the message text. A message matching neither phrase
         // is ignored.
         if(msg.toLowerCase(Locale.getDefault()).contains("system will send your preset message")) {
            ReminderDialog rd = new ReminderDialog();
            rd.setArguments(bundle);
            rd.show(getFragmentManager(), "ReminderDialog");
         }
         else if(msg.toLowerCase(Locale.getDefault()).contains("the preset message has been sent")) {
            //refresh the preset messages and now logs...
            Intent broadIntent = new Intent("actionRefreshPresetMessages");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadIntent);
         }
      }
   };
   /**
    * User is logged in and verified
    */
   protected boolean authOK = false;

   @Override
   public void onReminderYesClick(Bundle bundle) {
      Intent intent = new Intent(this, AddPresetMessageActivity.class);
      // gcm_actionid must hold a decimal long; otherwise parseLong throws.
      intent.putExtra("extraPresetMessageID", Long.parseLong(bundle.getString(getString(R.string.gcm_actionid))));
      startActivity(intent);
   }

   /**
    * Checks the JSON response - if null then display simple Toast...
    */
   protected boolean dataIsNull(JSONArray data) {
      // Returns true after showing the toast, so callers should stop processing that response.
      boolean result = false;

      if(data == null) {
         Helper.showToast(this, "Unable to process request due to a connectivity issue. Please try again later.");
         result = true;
      }
      return result;
   }

   @Override
   protected void onPause() {
      super.onPause();
      //---unregister receiver
      LocalBroadcastManager.getInstance(this).unregisterReceiver(_gcmReceiver);
      AppEventsLogger.deactivateApp(this);
   }

   @Override
   protected void onResume() {
      super.onResume();

      Helper.checkPlayServices(this);

      // Login is checked before verification. If clearStackAndStart fails it is only logged, and
      // authOK stays false so subclasses skip setup. authOK is worked out again on every resume.
      authOK = false;
      if (!Helper.isLoggedIn(this)) {
         ELog.d(LOG_TAG, "USER NOT LOGGED IN");
         try {
            ActivityHelper.clearStackAndStart(this, LoginActivity.class);
         }
         catch (EMLException e) {
            e.printStackTrace();
         }
      } else if (!Helper.isVerified(this)) {
         ELog.d(LOG_TAG, "USER NOT VERIFIED");
         try {
            ActivityHelper.clearStackAndStart(this, VerificationActivity.class);
         }
         catch (EMLException e) {
            e.printStackTrace();
         }
      } else {
         ELog.d(LOG_TAG, "LOGGED IN; VERIFIED USER");
         ELog.d(LOG_TAG, "ID : " + Helper.getUserID(this));
         authOK = true;
      }

      //---register receiver for push notifications
      LocalBroadcastManager.getInstance(this).registerReceiver(_gcmReceiver,
                                                               new IntentFilter("actionPushNotification"));

      AppEventsLogger.activateApp(this);

      // Runs on every resume.
      Helper.syncContacts(this);
   }

   /**
    * Subclasses update their views to reflect returned error message.
    */
   abstract void updateUIStatus(String error);

   /**
    * Subclasses to handle on JSON error
    */
   abstract void onGetJSONException(String webServiceAction, String errorMessage);
}
