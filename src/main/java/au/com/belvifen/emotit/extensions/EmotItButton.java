/*
 * Button with the app's Roboto Light typeface, an optional ripple and a busy state. init records
 * the text the button was created with. getBusy swaps in a message and disables the button, and
 * getLazy puts the recorded text back and enables it again, so each getBusy is undone by a
 * getLazy.
 */
package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import au.com.belvifen.emotit.EmotItApplication;
import au.com.belvifen.emotit.R;

import dreamers.graphics.RippleDrawable;

public class EmotItButton extends Button {
    
    /**
     * Idle text, captured once in init and only outside edit mode, so it stays null in the layout
     * editor.
     */
    private String _lazyMessage;

    public EmotItButton(Context context) {
        super(context);
        init(context, null);
    }

    public EmotItButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EmotItButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    /**
     * Shows a progress message and blocks further clicks until getLazy runs.
     */
    public void getBusy(String message) {
        
        setText(message);
        setEnabled(false);
    }
    
    /**
     * Restores whatever text was on the button at construction, not any text set since.
     */
    public void getLazy() {
        
        setText(_lazyMessage);
        setEnabled(true);
    }
    
    /**
     * Protected so subclasses can extend it. It runs inside every constructor, before a subclass
     * constructor body runs.
     */
    protected void init(Context context, AttributeSet attrs) {
        
        if (!isInEditMode()) {
            
            // Reads the text inflated from XML, which has already been applied by the super
            // constructor.
            _lazyMessage = getText().toString();
            
            setTypeface(((EmotItApplication) context.getApplicationContext()).getRobotoLight());
            
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EmotItButton, 0, 0);

            try {
                
                // The isPrimaryButton attribute defaults to true, so the ripple is added
                // unless the attribute is set false. A null attrs also gets the default.
                boolean isPrimaryButton = ta.getBoolean(R.styleable.EmotItButton_isPrimaryButton, true);
                
                if (isPrimaryButton) {
                    // Ripple effect.
                    RippleDrawable.createRipple(this, this.getResources().getColor(R.color.emotit_button_ripple));
                }
                
                
            } finally {
                // The TypedArray is recycled in finally, so it is returned to the pool even if
                // reading the attribute throws.
                ta.recycle();
            }
            
            
        }
    }

}
