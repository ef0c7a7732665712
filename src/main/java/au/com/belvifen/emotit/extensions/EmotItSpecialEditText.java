/*
 * Edit field set up like EmotItEditText: Roboto Light typeface outside the layout editor and, in
 * every mode, a ripple in the emotit_white_80 color.
 */
package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import au.com.belvifen.emotit.EmotItApplication;
import au.com.belvifen.emotit.R;

import dreamers.graphics.RippleDrawable;

public class EmotItSpecialEditText extends EditText {

    public EmotItSpecialEditText(Context context) {
        super(context);
        init(context);
    }

    public EmotItSpecialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmotItSpecialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; only the typeface step, which casts the application context, is
     * skipped in edit mode.
     */
    private void init(Context context) {

        if (!isInEditMode()) {
            setTypeface(((EmotItApplication) context.getApplicationContext()).getRobotoLight());
        }

        // Ripple effect.
        RippleDrawable.createRipple(this, this.getResources().getColor(R.color.emotit_white_80));
    }

}
