/*
 * Builds spinner-style progress dialogs in the CustomDialog theme. The two simpler factories chain
 * into createWithListener, which creates, configures and shows the dialog before returning it.
 */
package com.teltetix.iezvu.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.teltetix.mitenor.R;

public class CustomProgressDialog extends Dialog {
    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    //用于建立简单的进度条
    public static CustomProgressDialog createSimple(Context context) {
        // Empty title, not cancelable and no cancel listener.
        return createWithMessage(context, "", "", false);
    }

    //用于建立带提示文字信息的进度条
    public static CustomProgressDialog createWithMessage(Context context, CharSequence title, CharSequence message, boolean cancelable) {
        return createWithListener(context, title, message, cancelable, false, null);
    }

    //用于建立可监听进度条
    public static CustomProgressDialog createWithListener(Context context, CharSequence title, CharSequence message, boolean cancelable, boolean canceledOnTouchOutside, DialogInterface.OnCancelListener cancelListener) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setTitle(title);
        // Whether the user can cancel depends on the cancelable argument.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The spinner is added as extra content that fills the dialog's width and height.
        ProgressBar bar = new ProgressBar(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.addContentView(bar, lp);
        // The dialog is already visible when returned, so callers only need to keep it in order to
        // dismiss it.
        dialog.show();
        return dialog;
    }
}
