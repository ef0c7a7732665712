/*
 * Logs the action and extras of each broadcast it receives at debug level. A broadcast without
 * extras is received, but nothing is logged for it.
 */
package au.com.belvifen.emotit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.evrevex.extensions.ELog;

public class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BaseBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        showResult(intent);
    }

    private void showResult(Intent intent) {
        if (intent.getExtras() != null) {
            ELog.d(LOG_TAG, "broadcast : " + intent.getAction() + " received with data : " + intent.getExtras().toString());
        }
    }
}
