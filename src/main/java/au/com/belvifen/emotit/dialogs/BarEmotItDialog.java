/*
 * Lays out the emot list as a two-column grid of coloured dots with labels. Tapping a cell selects
 * that emot and recolours the header. OK, Default and Cancel are handled by the base class.
 * onCreate first reorders the list that the base class loaded, and onCreateView then fills the
 * rows in that new order.
 */
package au.com.belvifen.emotit.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Emot;

import java.util.ArrayList;
import java.util.Collections;

public class BarEmotItDialog extends BaseEmotItDialog {

    public static final String TAG = "BarEmotitDialog";

    // ------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_emotit_bar, container, false);
        initUI(inflater, view);
        return view;
    }

    private void initUI(LayoutInflater inflater, View view) {
        final TableLayout tl = (TableLayout) view.findViewById(R.id.tableLayout1);

        // Prepare parameter for adding table rows
        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // A single LayoutParams object with equal padding_medium margins is shared by every row.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        rowLayoutParams.leftMargin = padding;
        rowLayoutParams.bottomMargin = padding;
        rowLayoutParams.rightMargin = padding;
        rowLayoutParams.topMargin = padding;

        // Starts as null, but i = 0 is even, so a row always exists before the first item is added
        // to it.
        TableRow row = null;
        for (int i = 0;i < emots.size(); i++) {
            final Emot emot = emots.get(i);

            // Each row contains of 2 emots, so create new row for every 2 emots
            if (i % 2 == 0) {
                row = new TableRow(getActivity());
                row.setLayoutParams(rowLayoutParams);
                tl.addView(row);
            }

            // Passing the row as parent with attachToRoot false gives the item TableRow layout
            // params without attaching it. It is attached later by row.addView.
            View item = inflater.inflate(R.layout.inc_emotit_bar_item, row, false);

            // Apply emot accordingly
            ImageView emotImageView = (ImageView) item.findViewById(R.id.imageViewEmot);
            TextView emotTextView = (TextView) item.findViewById(R.id.textViewEmot);

            // Color.parseColor throws IllegalArgumentException if the emot's colour string is not
            // a recognised format.
            emotImageView.setImageBitmap(Helper.drawCircle(getResources().getDimensionPixelSize(R.dimen.padding_medium), Color.parseColor(emot.getColor())));
            emotTextView.setText(emot.getEmotion());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads header and dialogTitle through colorTheTitleBar.
                    // initActionButtons sets them at the end of initUI, before any tap can happen.
                    selectedEmot = emot;
                    colorTheTitleBar();
                }
            });

            row.addView(item);
        }
        initActionButtons(view);
    }

    // ------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run first because it loads the list that is reordered here.
        emots = scrambleEmots(emots);
    }

    /**
     * Swaps in place and returns the same list. Index 8 is touched, so the list needs at least 9
     * emots or an IndexOutOfBoundsException is thrown. With indices 0..8, the order becomes
     * 0,5,1,6,2,7,3,8,4, so the grid rows read (0,5),(1,6),(2,7),(3,8),(4): the left column holds
     * the first five and the right column the last four.
     */
    private ArrayList<Emot> scrambleEmots(ArrayList<Emot> emots) {
        Collections.swap(emots, 5, 1);
        Collections.swap(emots, 2, 5);
        Collections.swap(emots, 3, 6);
        Collections.swap(emots, 4, 5);
        Collections.swap(emots, 5, 7);
        Collections.swap(emots, 7, 8);
        return emots;
    }
}
