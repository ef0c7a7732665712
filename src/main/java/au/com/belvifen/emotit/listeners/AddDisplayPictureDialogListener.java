/*
 * Callback interface whose implementer gets one of two choices, neither carrying data.
 */
package au.com.belvifen.emotit.listeners;

public interface AddDisplayPictureDialogListener {
	public void onChooseExistingClick();

	public void onTakePhotoClick();
}
