package com.fenvemex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 选择图片时布局工具
 */
public class LayoutUtils {
    public static View selectedLayout(Context context,ImageView mImageView) {

        RelativeLayout mRelativeLayout = new RelativeLayout(context);
        mRelativeLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mImageView);
        return mRelativeLayout;
    }
}
