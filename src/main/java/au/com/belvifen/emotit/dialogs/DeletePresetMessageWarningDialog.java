/*
 * Confirmation dialog for deleting a preset message: it reuses the block/unblock layout with its
 * own message, and on yes it dismisses itself, then hands the PresetMessage from its arguments to
 * the target fragment.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.listeners.DeletePresetMessageWarningDialogListener;
import au.com.belvifen.emotit.objects.PresetMessage;

/**
 * Asks the user to confirm deleting a preset message. The arguments must carry the PresetMessage under
 * EXTRA_PRESET_MESSAGE, and the target fragment must implement DeletePresetMessageWarningDialogListener.
 */
public class DeletePresetMessageWarningDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String EXTRA_PRESET_MESSAGE = "extraPresetMessage";
    public static final String TAG = "DeletePresetMessageWarningDialog";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNo:
                dismiss();
                break;

            case R.id.buttonYes:
                // The dialog is dismissed before the listener runs; a target fragment that does
                // not implement the listener interface throws ClassCastException at this cast.
                dismiss();
                ((DeletePresetMessageWarningDialogListener) getTargetFragment())
                        .onYesClick((PresetMessage) getArguments().getParcelable(EXTRA_PRESET_MESSAGE));
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The borrowed layout must keep the textViewMessage, buttonYes and buttonNo ids, since
        // only the message text is replaced below.
        View view = inflater.inflate(R.layout.dialog_block_unblock_user, container, false);

        TextView tv = (TextView) view.findViewById(R.id.textViewMessage);
        tv.setText("Are you sure you want to delete this preset message?");

        Button yesButton = (Button) view.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(this);

        Button noButton = (Button) view.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(this);
        return view;
    }
}
