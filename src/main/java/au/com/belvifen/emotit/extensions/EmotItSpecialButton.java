/*
 * EmotItButton variant whose primary ripple uses emotit_white_80. Construction runs the parent
 * init first, which sets the typeface, records the parent's idle text and may add the parent's
 * ripple; this class then records its own idle text and adds its own ripple when isPrimaryButton
 * is true or unset.
 */
package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import au.com.belvifen.emotit.R;

import dreamers.graphics.RippleDrawable;

public class EmotItSpecialButton extends EmotItButton {

    /**
     * Shadows the parent field of the same name. It has no initializer, so the value that init
     * sets during the parent constructor is kept.
     */
    private String _lazyMessage;

    // The parent's constructors already run the init overridden below.
    public EmotItSpecialButton(Context context) {
        super(context);
    }

    public EmotItSpecialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmotItSpecialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Same as the parent's getBusy.
     */
    @Override
    public void getBusy(String message) {

        setText(message);
        setEnabled(false);
    }

    /**
     * Reads this class's own copy of the idle text, not the parent's.
     */
    @Override
    public void getLazy() {

        setText(_lazyMessage);
        setEnabled(true);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {

        // Must come first so the parent's typeface and text capture happen before this class reads
        // the text.
        super.init(context, attrs);

        if (!isInEditMode()) {

            _lazyMessage = getText().toString();

            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EmotItButton, 0, 0);

            try {

                boolean isPrimaryButton = ta.getBoolean(R.styleable.EmotItButton_isPrimaryButton, true);

                if (isPrimaryButton) {
                    // Ripple effect.
                    RippleDrawable.createRipple(this, this.getResources().getColor(R.color.emotit_white_80));
                }

            } finally {
                ta.recycle();
            }
        }
    }

}
