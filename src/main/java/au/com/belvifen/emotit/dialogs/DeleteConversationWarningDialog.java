/*
 * Confirmation dialog for deleting a conversation: it reuses the block/unblock layout with its own
 * message, and on yes it dismisses itself, then hands the Conversation from its arguments to the
 * target fragment.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.listeners.DeleteConversationWarningDialogListener;
import au.com.belvifen.emotit.objects.Conversation;

/**
 * Asks the user to confirm deleting a conversation. The arguments must carry the Conversation under
 * EXTRA_CONVERSATION, and the target fragment must implement DeleteConversationWarningDialogListener.
 */
public class DeleteConversationWarningDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String EXTRA_CONVERSATION = "extraConverstion";
    public static final String TAG = "DeleteConversationWarningDialog";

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
                ((DeleteConversationWarningDialogListener) getTargetFragment())
                        .onYesClick((Conversation) getArguments().getParcelable(EXTRA_CONVERSATION));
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
        tv.setText("Are you sure you want to delete this conversation?");

        Button yesButton = (Button) view.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(this);

        Button noButton = (Button) view.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(this);
        return view;
    }
}
