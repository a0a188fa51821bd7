// Stand-in for me.relex.photodraweeview.PhotoDraweeView of the PhotoDraweeView library, which no
// registry here serves: a Fresco SimpleDraweeView that zooms (pinch, double tap, setScale) and pans.
package me.relex.photodraweeview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {

    private static final float MIN_SCALE = 1f;
    private float maxScale = 3f;
    private float scale = 1f;
    private final Matrix matrix = new Matrix();
    private float tapX = -1, tapY = -1;
    private OnViewTapListener onViewTapListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapX = e.getX();
                tapY = e.getY();
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap here toggles between 1 and 2 (capped at the maximum), unlike the
                // library, which steps from the minimum to the medium scale, then to the maximum,
                // then back to the minimum.
                setScale(scale > MIN_SCALE ? MIN_SCALE : Math.min(maxScale, MIN_SCALE * 2), e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= MIN_SCALE) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                clampTranslation();
                invalidate();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                setScale(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY(), false);
                return true;
            }
        });
    }

    public void setMaximumScale(float maximumScale) {
        // A maximum below 1 is raised to 1 silently in this stub, unlike the library, which throws
        // IllegalArgumentException when the maximum is not above the medium scale.
        maxScale = Math.max(MIN_SCALE, maximumScale);
    }

    /**
     * Zooms to the scale (kept between 1 and the maximum) around the focal point (view coordinates).
     */
    public void setScale(float newScale, final float focalX, final float focalY, boolean animate) {
        final float target = Math.max(MIN_SCALE, Math.min(maxScale, newScale));
        if (!animate) {
            applyScale(target, focalX, focalY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(scale, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                applyScale((Float) a.getAnimatedValue(), focalX, focalY);
            }
        });
        animator.start();
    }

    private void applyScale(float newScale, float focalX, float focalY) {
        float factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focalX, focalY);
        if (scale <= MIN_SCALE) {
            matrix.reset();
        }
        clampTranslation();
        invalidate();
    }

    /**
     * Keeps the zoomed picture covering the view (no empty border pulled in by panning).
     */
    private void clampTranslation() {
        float[] v = new float[9];
        matrix.getValues(v);
        float minX = getWidth() - getWidth() * scale, minY = getHeight() - getHeight() * scale;
        float x = Math.min(0, Math.max(minX, v[Matrix.MTRANS_X]));
        float y = Math.min(0, Math.max(minY, v[Matrix.MTRANS_Y]));
        matrix.postTranslate(x - v[Matrix.MTRANS_X], y - v[Matrix.MTRANS_Y]);
    }

    /**
     * A new picture of the given size is shown: the view starts again unzoomed. (The hierarchy's
     * scale type already fits the picture into the view.)
     */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        // Both sizes are ignored in this stub, unlike the library, which stores them to fit the
        // picture into the view; here only the zoom and pan are reset.
        scale = MIN_SCALE;
        matrix.reset();
        invalidate();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    /**
     * A tap: the tap listener hears of it (at the last touch point, or the centre for a click
     * made in code).
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (onViewTapListener != null) {
            onViewTapListener.onViewTap(this, tapX < 0 ? getWidth() / 2f : tapX, tapY < 0 ? getHeight() / 2f : tapY);
            handled = true;
        }
        tapX = tapY = -1;
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
