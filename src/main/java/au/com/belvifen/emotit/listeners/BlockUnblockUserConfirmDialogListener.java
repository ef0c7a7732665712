/*
 * Single-method callback that passes the implementer an int blocking state on a yes answer.
 */
package au.com.belvifen.emotit.listeners;

public interface BlockUnblockUserConfirmDialogListener {
	public void onYesClick(int blockingState);
}
