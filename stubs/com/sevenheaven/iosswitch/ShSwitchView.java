// Stand-in for com.sevenheaven.iosswitch.ShSwitchView of the SHSwitchView library, which no
// registry here serves: an iOS-style on/off switch drawn in code.
package com.sevenheaven.iosswitch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tap toggles the switch and tells the listener; {@link #setOn(boolean, boolean)} sets it from
 * code without telling it.
 */
public class ShSwitchView extends View {

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    private boolean on;
    private float knob; // 0 off .. 1 on
    private OnSwitchStateChangeListener listener;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ShSwitchView(Context context) {
        this(context, null);
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs reach only View: this stub reads no styled attributes of its own, unlike the
        // library, which takes its tint colour from XML, so here the on colour is always the fixed
        // green drawn in onDraw.
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on, boolean animated) {
        this.on = on;
        if (animator != null) {
            animator.cancel();
        }
        if (!animated) {
            knob = on ? 1f : 0f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(knob, on ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                knob = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setOn(!on, true);
        if (listener != null) {
            listener.onSwitchStateChange(on);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (51 * d), widthMeasureSpec), resolveSize((int) (31 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        // Track: grey when off, green when on, blended while the knob moves.
        int off = Color.rgb(0xE5, 0xE5, 0xE5), onColor = Color.rgb(0x4C, 0xD8, 0x64);
        paint.setColor(Color.rgb(blend(Color.red(off), Color.red(onColor)), blend(Color.green(off), Color.green(onColor)),
                blend(Color.blue(off), Color.blue(onColor))));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float inset = h * 0.06f;
        float cx = r + (w - 2 * r) * knob;
        canvas.drawCircle(cx, r, r - inset, paint);
    }

    private int blend(int from, int to) {
        return (int) (from + (to - from) * knob);
    }
}
