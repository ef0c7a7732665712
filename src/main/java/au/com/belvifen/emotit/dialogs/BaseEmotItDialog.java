/*
 * Shared state and buttons for the emot picker dialogs. onCreate loads the emot list, and a
 * subclass builds its view and then calls initActionButtons, which wires Cancel, Default and OK
 * and looks up the header views. Subclasses set selectedEmot and call colorTheTitleBar. Each
 * button dismisses the dialog and reports to the host activity, which must implement
 * EmotItDialogListener.
 */
package au.com.belvifen.emotit.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.listeners.EmotItDialogListener;
import au.com.belvifen.emotit.objects.Emot;

import java.util.ArrayList;

/**
 * Base class for all EmotIt picker dialogs
 */
public class BaseEmotItDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "BaseEmotItDialog";

    /**
     * header and dialogTitle stay null until initActionButtons runs.
     */
    protected LinearLayout header;
    protected TextView dialogTitle;
    /**
     * A subclass may reset this to null when a gesture matches no emot. OK is then ignored.
     */
    protected Emot selectedEmot;
    protected ImageButton okImageButton;
    protected ArrayList<Emot> emots;

    // ------------------------------------------------------------
    // Event Handlers
    // ------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                onCancelClick();
                break;

            case R.id.buttonDefault:
                onDefaultClick();
                break;

            case R.id.buttonOK:
                // OK does nothing, and the dialog stays open, until an emot is selected.
                if (selectedEmot != null) {
                    onOKClick(selectedEmot);
                }
                break;

            default:
                break;
        }
    }

    // ------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emots = Helper.getEmots(getActivity());
    }

    /**
     * Requires both a non-null selectedEmot and a prior initActionButtons call, otherwise it
     * throws NullPointerException. It tints the header with the emot's colour and turns the title
     * white so it stays readable.
     */
    protected void colorTheTitleBar() {
        header.setBackgroundColor(Color.parseColor(selectedEmot.getColor()));
        dialogTitle.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Must be called from each subclass's view setup. The IDs used here must exist in every
     * subclass layout.
     */
    protected void initActionButtons(View view) {
        ImageButton cancelImageButton = (ImageButton) view.findViewById(R.id.buttonCancel);
        cancelImageButton.setOnClickListener(this);

        Button defaultButton = (Button) view.findViewById(R.id.buttonDefault);
        defaultButton.setOnClickListener(this);

        okImageButton = (ImageButton) view.findViewById(R.id.buttonOK);
        okImageButton.setOnClickListener(this);

        header = (LinearLayout) view.findViewById(R.id.incDialogTitle);
        dialogTitle = (TextView) view.findViewById(R.id.emotItTextView1);
    }

    // ------------------------------------------------------------
    // Callbacks
    // ------------------------------------------------------------

    protected void onCancelClick() {
        // The three callbacks dismiss first and then cast the host activity to
        // EmotItDialogListener, so a host that does not implement it throws ClassCastException.
        dismiss();
        ((EmotItDialogListener)getActivity()).onCancelClick();
    }

    protected void onDefaultClick() {
        dismiss();
        ((EmotItDialogListener)getActivity()).onUseDefaultClick();
    }

    protected void onOKClick(Emot emot) {
        dismiss();
        ((EmotItDialogListener)getActivity()).onOKClick(emot);
    }
}
