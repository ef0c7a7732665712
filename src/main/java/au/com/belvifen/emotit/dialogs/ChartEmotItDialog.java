/*
 * Picks an emot from where the user taps on a chart image. After the first layout pass, the image
 * centre is cached. A confirmed single tap is turned into an angle around that centre, and Helper
 * maps the angle to an emot. A match recolours the header, and OK/Default/Cancel come from the
 * base class.
 */
package au.com.belvifen.emotit.dialogs;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.constants.EmotType;

public class ChartEmotItDialog extends BaseEmotItDialog implements View.OnTouchListener {

    public static final String TAG = "ChartEmotItDialog";

    private ImageView iv;

    /**
     * The centre stays 0,0 until the first layout pass completes, so angles computed before then
     * would be measured from the image's top-left corner.
     */
    private float _centerX;
    private float _centerY;

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_emotit_chart, container, false);
        initUI(view);

        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean). Older versions
                // need the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener on the first call means the centre is measured only
                    // once and is not updated if the image is later resized.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // getWidth()/2 is integer division before the float store, so a 301-pixel width
                // gives 150.0.
                _centerX = iv.getWidth()/2;
                _centerY = iv.getHeight()/2;

            }
        });

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (v.getId() == R.id.imageViewChart) {
            // All touches on the chart are consumed and given to the detector, which needs the
            // full event sequence to recognise taps.
            gestureDetector.onTouchEvent(event);
            consumed = true;
        }

        return consumed;
    }

    // ------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------

    private void initUI(View view) {
        // Setup GestureDetector for touch handling
        iv = (ImageView) view.findViewById(R.id.imageViewChart);
        iv.setOnTouchListener(this);

        gestureDetector =  new GestureDetector(getActivity(), new OnTapGestureListener());

        // Initialize buttons
        initActionButtons(view);
    }

    // ------------------------------------------------------------
    // Gesture Listeners
    // ------------------------------------------------------------

    private class OnTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            float deltaX = x - _centerX;
            float deltaY = y - _centerY;

            // Screen y grows downward, so the angle runs clockwise from the right. A tap 50 px
            // right of and 50 px below the centre gives atan2(50, 50) = 45°. The result lies
            // between -180° and 180°.
            double radians = Math.atan2(deltaY, deltaX);
            double degrees = Math.toDegrees(radians);

            // A null result overwrites any earlier choice, which disables OK until another tap
            // matches.
            selectedEmot = Helper.getEmotFromDegrees(getActivity(), degrees, EmotType.CHART);

            if (selectedEmot != null) {
                colorTheTitleBar();
            }
            return true;
        }
    }
}
