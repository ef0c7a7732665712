/*
 * Edit field that applies the app's Roboto Light typeface and a ripple in the emotit_white_80
 * color when it is constructed.
 */
package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import au.com.belvifen.emotit.EmotItApplication;
import au.com.belvifen.emotit.R;

import dreamers.graphics.RippleDrawable;

public class EmotItEditText extends EditText {

    public EmotItEditText(Context context) {
        super(context);
        init(context);
    }

    public EmotItEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmotItEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Shared by all three constructors. The application cast runs only outside the layout editor,
     * while the ripple is added in every mode.
     */
    private void init(Context context) {
        
        if (!isInEditMode()) {
            setTypeface(((EmotItApplication) context.getApplicationContext()).getRobotoLight());
        }
        
        // Ripple effect.
        RippleDrawable.createRipple(this, this.getResources().getColor(R.color.emotit_white_80));
    }
}
