/*
 * Callback interface with three outcomes, where only the OK outcome carries a selected Emot.
 */
package au.com.belvifen.emotit.listeners;

import au.com.belvifen.emotit.objects.Emot;

public interface EmotItDialogListener {
	public void onCancelClick();

	public void onOKClick(Emot emotionSelected);

	public void onUseDefaultClick();
}
