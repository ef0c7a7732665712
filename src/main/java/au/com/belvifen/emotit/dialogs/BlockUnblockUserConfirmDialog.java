/*
 * Asks the user to confirm blocking or unblocking. The state string passed in the arguments is
 * inserted into the layout's message. On Yes, the dialog closes and hands the host activity the
 * matching BlockState as an int. No just closes.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.enums.BlockState;
import au.com.belvifen.emotit.listeners.BlockUnblockUserConfirmDialogListener;

public class BlockUnblockUserConfirmDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String EXTRA_BLOCK_STATE = "extraBlockState";
    public static final String TAG = "BlockUnblockUserConfirmDialog";

    /**
     * Set in onCreateView from the arguments and read again in onYesClick.
     */
    private String _state;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNo:
                dismiss();
                break;

            case R.id.buttonYes:
                onYesClick();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_block_unblock_user, container, false);

        // Extract passed state
        _state = getArguments().getString(EXTRA_BLOCK_STATE);

        initUI(view, _state);
        return view;
    }

    private void initUI(View view, String blockState) {
        TextView tv = (TextView) view.findViewById(R.id.textViewMessage);
        // The layout's message text is used as a format string, so it needs a placeholder such as
        // %s for the state string.
        tv.setText(String.format(tv.getText().toString(), blockState));

        Button yesButton = (Button) view.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(this);

        Button noButton = (Button) view.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(this);
    }

    private void onYesClick() {
        dismiss();

        // Only an exact match with BlockState.BLOCK.toString() sends BLOCK. Any other string sends
        // UNBLOCK.
        if (_state.equals(BlockState.BLOCK.toString())) {
            ((BlockUnblockUserConfirmDialogListener) getActivity()).onYesClick(BlockState.BLOCK.toInt());
        }
        else {
            ((BlockUnblockUserConfirmDialogListener) getActivity()).onYesClick(BlockState.UNBLOCK.toInt());
        }
    }
}
