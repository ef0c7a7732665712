/*
 * Single no-argument callback whose implementer is told of a yes answer.
 */
package au.com.belvifen.emotit.listeners;

public interface RateUsDialogListener {
	public void onRateUsYesClick();
}
