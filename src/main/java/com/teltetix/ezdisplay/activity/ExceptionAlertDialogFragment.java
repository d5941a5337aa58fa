/*
 * Builds a non-cancelable alert from a title and the throwable's localized message, using the
 * standard alert icon.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;

public class ExceptionAlertDialogFragment extends NonCancelableDialogFragment {
    public static DialogFragment fromThrowable(String title, Throwable throwable) {
        return newInstance(title, throwable.getLocalizedMessage(), android.R.drawable.ic_dialog_alert);
    }
}
