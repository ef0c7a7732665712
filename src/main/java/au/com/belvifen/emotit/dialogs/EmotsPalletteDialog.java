/*
 * Reuses the bar emot grid, but hides the action buttons and title bar, leaving only the emot
 * cells.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.View;

import au.com.belvifen.emotit.R;

public class EmotsPalletteDialog extends BarEmotItDialog {

    public static final String TAG = "EmotsPalletteDialog";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateView, so getView() already returns the inflated
        // layout.
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.incDialogActionButton).setVisibility(View.GONE);
        getView().findViewById(R.id.incDialogTitle).setVisibility(View.GONE);
    }
}
