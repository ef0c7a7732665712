package au.com.belvifen.emotit.extensions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image inside itself and lets the user zoom it by pinching and pan it by
 * dragging. The image is fitted again whenever a new one is set or the view changes size.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix _matrix = new Matrix();
    private final PointF _last = new PointF();
    private ScaleGestureDetector _scaleDetector;
    /**
     * Zoom relative to the fitted image, between 1 and MAX_SCALE.
     */
    private float _scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(MAX_SCALE, _scale * detector.getScaleFactor()));
                float factor = newScale / _scale;
                _scale = newScale;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // setImageBitmap and setImageResource end here too.
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        _scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _last.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Pans go on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                _last.set(event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_MOVE:
                if (!_scaleDetector.isInProgress()) {
                    _matrix.postTranslate(event.getX() - _last.x, event.getY() - _last.y);
                    fixTranslation();
                }
                _last.set(event.getX(), event.getY());
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Scales the image to fit the view and centres it. Does nothing until the view has a size and an
     * image (the ImageView constructor may set an image before this class's fields exist).
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        _matrix.setScale(s, s);
        _matrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2f, (getHeight() - s * d.getIntrinsicHeight()) / 2f);
        _scale = 1f;
        setImageMatrix(_matrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its edges
     * from leaving gaps. Applies the matrix.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        _matrix.mapRect(r);
        _matrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
        setImageMatrix(_matrix);
    }

    private static float fix(float start, float end, float size) {
        if (end - start <= size) {
            return (size - end - start) / 2f;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
