package com.fenvemex.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenvemex.R;

/**
 * Builds and shows the app's dialogs.
 */
public class CreateDialog {

    /**
     * A shown "please wait" dialog that the user cannot cancel.
     */
    public static MDialog waitingDialog(Context context) {
        MDialog dialog = new MDialog(context, R.layout.dialog_waiting);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog, but only while its activity is still alive.
     */
    public static void dismiss(Context context, MDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * A shown dialog with the message and two buttons (R.id.dialog_ok, R.id.dialog_cancel). The
     * listeners decide whether the dialog closes.
     */
    public static MDialog alertDialog(Context context, String message, String okText, String cancelText,
                                      View.OnClickListener okListener, View.OnClickListener cancelListener) {
        MDialog dialog = new MDialog(context, R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        TextView ok = (TextView) dialog.findViewById(R.id.dialog_ok);
        ok.setText(okText);
        ok.setOnClickListener(okListener);
        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        cancel.setText(cancelText);
        cancel.setOnClickListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
