package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.listeners.ReminderDialogListener;

/**
 * Shows a preset-message reminder push and asks whether to open the preset message. The arguments are
 * the push's data Bundle (with the gcm_msg text), and the host must implement ReminderDialogListener,
 * which gets the same Bundle back on yes.
 */
public class ReminderDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "ReminderDialog";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNo:
                dismiss();
                break;

            case R.id.buttonYes:
                dismiss();
                ((ReminderDialogListener) getActivity()).onReminderYesClick(getArguments());
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_block_unblock_user, container, false);

        TextView tv = (TextView) view.findViewById(R.id.textViewMessage);
        tv.setText(getArguments().getString(getString(R.string.gcm_msg)));

        Button yesButton = (Button) view.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(this);

        Button noButton = (Button) view.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(this);
        return view;
    }
}
