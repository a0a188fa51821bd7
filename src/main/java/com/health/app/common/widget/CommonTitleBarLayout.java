package com.health.app.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The screens' title bar: a back arrow that finishes the activity, the title in the middle and an
 * action text on the right. In a layout the title is given by android:title and the action text
 * by android:text. Children: back {@code android.R.id.home}, title {@code android.R.id.title},
 * action {@code android.R.id.button1}.
 */
public class CommonTitleBarLayout extends RelativeLayout {

    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvAction;

    public CommonTitleBarLayout(Context context) {
        this(context, null);
    }

    public CommonTitleBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#3F8CF6"));
        }
        int pad = dp(12);

        tvBack = newText(android.R.id.home, "‹", 28);
        tvBack.setPadding(pad, 0, pad * 2, 0);
        tvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                if (c instanceof Activity) {
                    ((Activity) c).finish();
                }
            }
        });
        LayoutParams backLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backLp.addRule(ALIGN_PARENT_LEFT);
        addView(tvBack, backLp);

        tvTitle = newText(android.R.id.title, attrText(attrs, android.R.attr.title), 18);
        tvTitle.setSingleLine();
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleLp.addRule(CENTER_IN_PARENT);
        addView(tvTitle, titleLp);

        tvAction = newText(android.R.id.button1, attrText(attrs, android.R.attr.text), 15);
        tvAction.setPadding(pad, 0, pad, 0);
        LayoutParams actionLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionLp.addRule(ALIGN_PARENT_RIGHT);
        addView(tvAction, actionLp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48dp tall unless the layout fixes a height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * What a tap on the right action does.
     */
    public void setActionListener(OnClickListener listener) {
        tvAction.setOnClickListener(listener);
        tvAction.setClickable(listener != null);
    }

    /**
     * Sets the right action's text and what a tap on it does (null: nothing).
     */
    public void setActionAndListener(String text, OnClickListener listener) {
        tvAction.setText(text);
        setActionListener(listener);
    }

    private TextView newText(int id, CharSequence text, int sp) {
        TextView tv = new TextView(getContext());
        tv.setId(id);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private CharSequence attrText(AttributeSet attrs, int attr) {
        if (attrs == null) {
            return "";
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{attr});
        CharSequence text = a.getText(0);
        a.recycle();
        return text == null ? "" : text;
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
