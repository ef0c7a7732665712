/*
 * Single-method callback that passes an Android Bundle to the implementer on a yes answer.
 */
package au.com.belvifen.emotit.listeners;

import android.os.Bundle;

public interface ReminderDialogListener {
	public void onReminderYesClick(Bundle bundle);
}
