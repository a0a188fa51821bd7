package com.fenvemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.view.Window;

/**
 * A title-less dialog showing one layout (see CreateDialog for the waiting and the alert dialog).
 */
public class MDialog extends Dialog {

    public MDialog(Context context, @LayoutRes int layoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
