/*
 * Auto-complete text field that, as it is constructed, takes the application's Roboto Light
 * typeface and gets a ripple in the emotit_button_ripple color.
 */
package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import au.com.belvifen.emotit.EmotItApplication;
import au.com.belvifen.emotit.R;

import dreamers.graphics.RippleDrawable;

public class EmotItAutoCompleteTextView extends AutoCompleteTextView {

    public EmotItAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public EmotItAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmotItAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * All three constructors end here. The typeface lookup casts the application context, so it is
     * skipped in the layout editor (isInEditMode); the ripple is added in every mode.
     */
    private void init(Context context) {
        
        if (!isInEditMode()) {
            setTypeface(((EmotItApplication) context.getApplicationContext()).getRobotoLight());
        }
        
        // Ripple effect.
        RippleDrawable.createRipple(this, this.getResources().getColor(R.color.emotit_button_ripple));
    }

}
