/*
 * Turns incoming GCM push messages into Android notifications and an in-app broadcast.
 * onHandleIntent accepts only non-empty message intents and passes their extras first to
 * sendNotification and then to sendBroadcast. sendNotification chooses a path from the action
 * string: a plain app notification, a preset-delivered notification, or a chat notification shown
 * as an image or as text depending on whether the message is a URL. These paths share the
 * notification ID and builder fields. A counter of unseen notifications in shared preferences
 * decides both where a tap leads and whether the real text is replaced by a generic line.
 */
package au.com.belvifen.emotit.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.View;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.MainActivity;
import au.com.belvifen.emotit.activities.SplashActivity;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.extensions.ELog;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class GcmIntentService extends IntentService
{
  /**
   * Keys of the extras on the local "actionPushNotification" broadcast: the action string, the
   * whole GCM extras bundle, and the notification ID.
   */
  public final static String EXTRA_ACTION = "extraAction";
  public final static String EXTRA_GCM_DATA = "extraGCMData";
  public final static String EXTRA_NOTIFICATION_ID = "extraNotificationID";
  private final static String LOG_TAG = "GcmIntentService";
  /**
   * Builder and ID of the notification being posted. Each path sets them before notify(), and the
   * image-loading callback reads them later.
   */
  private NotificationCompat.Builder _builder;
  private int _notificationID;
  private final static int CHAT_SINGLE_ID_START = 3000000;
  private final static int CHAT_GROUP_ID_START = 7000000;

  public GcmIntentService()
  {
    super("GcmIntentService");
  }

  /**
   * Returns the fixed value 999999 whatever the arguments, so every notification posted here uses
   * one ID and replaces the one shown before it. This body never throws the declared
   * EmotItException.
   */
  private int getNotificationID(int actionID, String action) throws EmotItException
  {
    return 999999;
  }

  private Uri getNotificationSound(Context context)
  {
    // Builds an android.resource URI that names the raw sound resource by its numeric ID inside
    // this package; it is used as the notification sound.
    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.emot_it_notification);

    return sound;
  }

  /**
   * Republishes the push data inside the app as an "actionPushNotification" local broadcast. A
   * missing or non-numeric action ID makes parseInt throw NumberFormatException, which is caught,
   * so no broadcast is sent in that case.
   */
  private void sendBroadcast(Bundle extras)
  {
    try
    {
      int actionID = Integer.parseInt(extras.getString(getString(R.string.gcm_actionid)));
      // Derived the same way as in sendNotification, so the broadcast carries the ID the
      // notification was posted under.
      _notificationID = getNotificationID(actionID, extras.getString(getString(R.string.gcm_action)));

      Intent intent = new Intent("actionPushNotification");
      intent.putExtra(EXTRA_ACTION, extras.getString(getString(R.string.gcm_action)));
      intent.putExtra(EXTRA_GCM_DATA, extras);
      intent.putExtra(EXTRA_NOTIFICATION_ID, _notificationID);

      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    catch (NumberFormatException e) { e.printStackTrace(); }
    catch (EmotItException e) { e.printStackTrace(); }
  }

  /**
   * Validates the extras and dispatches on the action string. Anything that is not a single, group
   * or preset action gets a plain notification that opens SplashActivity. "preset_delivered" opens
   * MainActivity on the preset messages. Everything else, including "preset_received", is treated
   * as a chat message whose tap target depends on the unseen count.
   */
  private void sendNotification(Bundle extras)
  {
    String srvMessage = extras.getString(getString(R.string.gcm_msg));
    String senderID = extras.getString(getString(R.string.sender_id));
    String notificationMessage;
    PendingIntent contentIntent;

    // A push without message text posts nothing; the same holds below for a missing action.
    if (srvMessage == null || srvMessage.isEmpty())
    {
      ELog.e(LOG_TAG, "errornous gcm data! gcm extras do not contain a message");
      return;
    }

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String action = extras.getString(getString(R.string.gcm_action));

    if (action == null || action.isEmpty())
    {
      ELog.e(LOG_TAG, "errornous gcm data! gcm extras do not contain an action");
      return;
    }

    // Example: the action "news" contains neither "single" nor "group" and is not a preset action,
    // so it takes this branch; "chat_single" skips it.
    if (!action.contains("single") && !action.contains("group") && !action.equals("preset_received") &&
        !action.equals("preset_delivered"))
    {
      try
      {
        _notificationID = getNotificationID(0, "");

        Intent intent = new Intent(this, SplashActivity.class);
        contentIntent = PendingIntent.getActivity(this, _notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Falls back to the raw server text if the phone numbers in it cannot be localized, so the
        // notification is still shown.
        try
        {
          notificationMessage = Helper.localizePhoneNumbers(getApplicationContext(), srvMessage);
        }
        catch (EmotItException e)
        {
          e.printStackTrace();
          notificationMessage = srvMessage;
        }

        sendSystemNotification(mNotificationManager, notificationMessage, contentIntent);
      }
      catch (EmotItException e) { e.printStackTrace(); }

      return;
    }

    if (action.equals("preset_delivered"))
    {
      long actionID;

      try
      {
        // Integer.parseInt throws NumberFormatException on a null or non-numeric ID; the catch
        // below then drops the notification.
        actionID = Integer.parseInt(extras.getString(getString(R.string.gcm_actionid)));

        // Zero is treated as an absent ID, and nothing is posted.
        if (actionID == 0)
        {
          ELog.e(LOG_TAG, "errornous gcm data! gcm extras do not contain an action id or it is 0");
          return;
        }

        _notificationID = getNotificationID((int) actionID, extras.getString(getString(R.string.gcm_action)));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("presetmessage", "PresetMessages");
        intent.putExtra(EXTRA_GCM_DATA, extras);
        contentIntent = PendingIntent.getActivity(this, _notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike the generic path, a localization failure here reaches the catch below, and no
        // notification is posted.
        notificationMessage = Helper.localizePhoneNumbers(getApplicationContext(), srvMessage);
        sendPresetNotification(mNotificationManager, notificationMessage, contentIntent);
      }
      catch (NumberFormatException e) { e.printStackTrace(); }
      catch (EmotItException e) { e.printStackTrace(); }

      return;
    }

    try
    {
      long actionID = Integer.parseInt(extras.getString(getString(R.string.gcm_actionid)));

      if (actionID == 0)
      {
        ELog.e(LOG_TAG, "errornous gcm data! gcm extras do not contain an action id or it is 0");
        return;
      }

      _notificationID = getNotificationID((int) actionID, extras.getString(getString(R.string.gcm_action)));

      int count = getUnseenNotificationsCount(); //. read it 1st, because the intent depends on it
      Intent intent = prepareIntent(action, actionID, count);
      contentIntent = PendingIntent.getActivity(this, _notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      //. loadImage() can call sendTextNotification()
      try
      {
        // A message that is a valid URL is treated as an image link; loadImage falls back to a
        // text notification if the image cannot be loaded. A VLException from the URL check is
        // caught, and nothing is posted.
        if (Validations.isValidURL(srvMessage))
          loadImage(srvMessage, mNotificationManager, contentIntent, senderID);
        else
        {
          notificationMessage = Helper.localizePhoneNumbers(getApplicationContext(), srvMessage);
          sendTextNotification(mNotificationManager, notificationMessage, contentIntent, senderID);
        }
      }
      catch (VLException e) { e.printStackTrace(); }
    }
    catch (NumberFormatException e) { e.printStackTrace(); }
    catch (EmotItException e) { e.printStackTrace(); }
  }

  /**
   * Loads the image at the message URL through the shared ImageLoader and posts the notification
   * from the listener callbacks. A failed load posts the URL itself as a text notification, with
   * the same intent and sender.
   */
  private void loadImage(final String message, final NotificationManager notificationManager,
                         final PendingIntent contentIntent, final String senderID)
  {
    ImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.loadImage(message, new ImageLoadingListener()
    {
      @Override
      public void onLoadingStarted(String s, View view)
      {

      }

      @Override
      public void onLoadingFailed(String s, View view, FailReason failReason)
      {
        ELog.v(LOG_TAG, s + " is not a URL to an image");
        sendTextNotification(notificationManager, message, contentIntent, senderID);
      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap)
      {
        String title, text;

        // A count above 0 means earlier notifications are still unseen, so a generic line and the
        // app label replace the message and the sender.
        int count = getUnseenNotificationsCount();

        if (count > 0)
        {
          text = "You have new messages";
          title = getString(getApplicationInfo().labelRes);
        }
        else
        {
          text = message;
          title = getNotificationTitle(senderID);
        }

        _builder = new NotificationCompat.Builder(getApplicationContext())
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentText("You have received an image")
            .setAutoCancel(true)
            .setLargeIcon(bitmap)
            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));

        _builder.setContentIntent(contentIntent);
        notificationManager.notify(_notificationID, _builder.build());
        // Counts this notification as unseen, so the next chat push gets the generic text and a
        // SplashActivity target.
        updateUnseenNotificationsCount();
      }

      @Override
      public void onLoadingCancelled(String s, View view)
      {
      }
    });

  }

  /**
   * Uses the sender ID, with its phone numbers localized, as the title; if localization throws,
   * the app label is used instead.
   */
  private String getNotificationTitle(String senderID)
  {
    String title;

    try
    {
      title = Helper.localizePhoneNumbers(getApplicationContext(), senderID); // title, sender ID

    }
    catch (EmotItException e)
    {
      e.printStackTrace();
      title = getString(getApplicationInfo().labelRes);
    }
    return title;
  }

  /**
   * Chooses where a chat notification leads. Group deletion or removal actions go to
   * SplashActivity. Otherwise, with no unseen notifications, ChatActivity opens on the
   * conversation given by actionID, with the action as its type; with any unseen notifications it
   * goes to SplashActivity. Example: action "single", ID 42 and count 0 give ChatActivity with
   * extraConversationID 42.
   */
  private Intent prepareIntent(String action, long actionID, int unseenNotificationsCount)
  {
    Intent intent;

    if (action.contains("delete_group") || action.contains("remove_group_you"))
      intent = new Intent(this, SplashActivity.class);
    else if (unseenNotificationsCount == 0)
    {
      intent = new Intent(this, ChatActivity.class);
      intent.putExtra("extraConversationID", actionID);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("extraConversationType", action);
    }
    else
    {
      intent = new Intent(this, SplashActivity.class);
    }
    return intent;
  }

  /**
   * Unseen-notification count kept in the app preferences under "unseen_notifications"; it is 0 if
   * never written.
   */
  private int getUnseenNotificationsCount()
  {
    return Helper.getPreferences(getApplicationContext()).getInt("unseen_notifications", 0);
  }

  /**
   * Generic notification titled with the app label; it shows the full message when expanded and
   * plays the app sound. It is posted under _notificationID, so that field must be set first, and
   * it leaves the unseen counter unchanged.
   */
  private void sendSystemNotification(NotificationManager mNotificationManager, String message,
                                      PendingIntent contentIntent)
  {
    _builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(getApplicationInfo().labelRes))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(getNotificationSound(getApplicationContext()));

    _builder.setContentIntent(contentIntent);
    mNotificationManager.notify(_notificationID, _builder.build());
  }

  /**
   * Same layout as sendSystemNotification, used on the preset-delivered path; it also leaves the
   * unseen counter unchanged.
   */
  private void sendPresetNotification(NotificationManager mNotificationManager, String message,
                                      PendingIntent contentIntent)
  {
    _builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(getApplicationInfo().labelRes))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(getNotificationSound(getApplicationContext()));

    _builder.setContentIntent(contentIntent);
    mNotificationManager.notify(_notificationID, _builder.build());
  }

  /**
   * Reads, increments and writes back the unseen counter. apply() updates the in-memory
   * preferences at once and writes to disk later, so the next read already sees the new value.
   */
  private void updateUnseenNotificationsCount()
  {
    SharedPreferences preferences = Helper.getPreferences(getApplicationContext());
    int count = preferences.getInt("unseen_notifications", 0);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("unseen_notifications", ++count);
    editor.apply();
  }

  /**
   * Posts a chat text notification. With any unseen notifications, the message and title are
   * replaced by a generic line and the app label; otherwise the localized sender is the title. The
   * unseen counter is then incremented.
   */
  private void sendTextNotification(NotificationManager mNotificationManager,
                                    String message, PendingIntent contentIntent, String senderID)
  {
    String title;

    int count = getUnseenNotificationsCount();

    if (count > 0)
    {
      message = "You have new messages";
      title = getString(getApplicationInfo().labelRes);
    }
    else title = getNotificationTitle(senderID);

    _builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(getNotificationSound(getApplicationContext()));

    _builder.setContentIntent(contentIntent);
    mNotificationManager.notify(_notificationID, _builder.build());
    updateUnseenNotificationsCount();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

    String messageType = gcm.getMessageType(intent);
    // Extras must be non-empty and the type must be neither send-error nor deleted; the inner
    // check then narrows it to ordinary messages.
    if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
        && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
    {
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
      {
        ELog.v(LOG_TAG, "Received: " + extras.toString());
        // Posting comes before the broadcast, and both derive the same notification ID.
        sendNotification(extras);
        sendBroadcast(extras);
      }
    }
    // Releases the wake lock that WakefulBroadcastReceiver took for this intent on every path,
    // whether or not the intent was handled.
    WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }
}
