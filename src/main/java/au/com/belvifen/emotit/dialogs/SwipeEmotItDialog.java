/*
 * Picks an emot from the direction of a fling on a swipe image. A GestureDetector receives every
 * touch on the image. On a fling, the angle from the start point to the end point is mapped to an
 * emot by Helper. A match recolours the header, and the base class supplies OK/Default/Cancel.
 */
package au.com.belvifen.emotit.dialogs;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.constants.EmotType;

public class SwipeEmotItDialog extends BaseEmotItDialog implements View.OnTouchListener {

    public static final String TAG = "SwipeEmotitDialog";

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_emotit_swipe, container, false);
        initUI(view);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        // Every touch on the swipe image is consumed and passed to the detector, which needs the
        // whole down-move-up sequence to detect a fling.
        if (v.getId() == R.id.imageViewSwipe) {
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
        ImageView iv = (ImageView) view.findViewById(R.id.imageViewSwipe);
        iv.setOnTouchListener(this);

        gestureDetector =  new GestureDetector(getActivity(), new OnSwipeGestureListener());

        // Initialize buttons
        initActionButtons(view);
    }

    // ------------------------------------------------------------
    // Gesture Listeners
    // ------------------------------------------------------------

    private class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the start and end points count; velocity is ignored. A straight upward swipe of
            // 100 px gives deltaX 0 and deltaY -100, so atan2 returns -90°.
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();

            double radians = Math.atan2(deltaY, deltaX);
            // The degrees lie between -180° and 180°, measured clockwise from the right because
            // screen y grows downward.
            double degrees = Math.toDegrees(radians);

            // A null result clears the previous choice, so OK stays inactive until a later fling
            // matches an emot.
            selectedEmot = Helper.getEmotFromDegrees(getActivity(), degrees, EmotType.SWIPE);

            if (selectedEmot != null) {
                colorTheTitleBar();
            }
            // Returning true reports the fling as handled, whether or not an emot matched.
            return true;
        }
    }
}
