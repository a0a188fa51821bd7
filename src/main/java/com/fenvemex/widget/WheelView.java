package com.fenvemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvemex.utils.DensityUtil;

/**
 * A scrolling picker: rows in a vertical list, of which the chosen one sits in the middle with
 * {@link #setOffset(int)} rows shown above and below it. Scrolling snaps to a row.
 */
public class WheelView extends ScrollView {

    private static final int ITEM_HEIGHT_DP = 40;
    private LinearLayout views;
    private int offset = 1;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
        fillPadding();
    }

    /**
     * The number of rows shown above and below the chosen one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        fillPadding();
        requestLayout();
    }

    /**
     * Blank rows before and after the content, so the first and the last row can reach the middle.
     */
    private void fillPadding() {
        views.removeAllViews();
        for (int i = 0; i < offset * 2; i++) {
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            views.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight()));
        }
    }

    private int itemHeight() {
        return DensityUtil.dip2px(getContext(), ITEM_HEIGHT_DP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shows exactly the chosen row and offset rows on each side.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight() * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY / 3);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        removeCallbacks(snap);
        postDelayed(snap, 100);
    }

    private final Runnable snap = new Runnable() {
        @Override
        public void run() {
            int h = itemHeight();
            int target = Math.round(getScrollY() / (float) h) * h;
            if (target != getScrollY()) {
                smoothScrollTo(0, target);
            }
        }
    };
}
