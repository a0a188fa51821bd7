package com.fenvemex.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息: a short Toast with the given text.
 */
public class MyToast {
    private Context mContext;

    public MyToast(Context context) {
        mContext = context;
    }

    public void showinfo(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
