package au.com.belvifen.emotit.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import au.com.belvifen.emotit.services.GcmIntentService;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each to GcmIntentService
 * under a wake lock, which the service releases with completeWakefulIntent. The intent itself is
 * passed on, so the service sees its action and extras as GCM delivered them.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
