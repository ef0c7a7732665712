/*
 * Shows a three-button sheet: take a photo, choose an existing picture, or cancel. Each tap is
 * forwarded to the hosting activity, which must implement AddDisplayPictureDialogListener, and
 * then the dialog closes. The dialog itself keeps no state.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.listeners.AddDisplayPictureDialogListener;

import dreamers.graphics.RippleDrawable;

public class AddDisplayPictureOptionsDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "AddDisplayPictureOptionsDialog";
    private static final String LOG_TAG = "AddDisplayPictureOptionsDialog";

    @Override
    public void onClick(View v) {
        // The cast to the listener interface throws ClassCastException if the host activity does
        // not implement it. Cancel has no case of its own and falls to default, so it only
        // dismisses.
        switch (v.getId()) {
            case R.id.buttonTakePhoto:
                ((AddDisplayPictureDialogListener) getActivity()).onTakePhotoClick();
                break;
            case R.id.buttonChooseExisting:
                ((AddDisplayPictureDialogListener) getActivity()).onChooseExistingClick();
                break;
            default:
                break;
        }
        // Runs after the callback for every button, cancel included, so the sheet always closes
        // after a single tap.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_display_picture_options, container, false);

        // All three buttons share this dialog as their click handler and get the same ripple
        // colour. Adding a button means wiring it here and giving it a case in onClick.
        EmotItButton takePhotoButton = (EmotItButton) view.findViewById(R.id.buttonTakePhoto);
        takePhotoButton.setOnClickListener(this);
        RippleDrawable.createRipple(takePhotoButton, getResources().getColor(R.color.emotit_button_ripple));

        EmotItButton chooseExistingButton = (EmotItButton) view.findViewById(R.id.buttonChooseExisting);
        chooseExistingButton.setOnClickListener(this);
        RippleDrawable.createRipple(chooseExistingButton, getResources().getColor(R.color.emotit_button_ripple));

        EmotItButton cancelButton = (EmotItButton) view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);
        RippleDrawable.createRipple(cancelButton, getResources().getColor(R.color.emotit_button_ripple));

        return view;
    }


}
