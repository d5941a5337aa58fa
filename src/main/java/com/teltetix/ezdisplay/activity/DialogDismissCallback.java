/*
 * Hands the dialog's click back to the streaming screen, which shows its starting picture again.
 * The button pressed isn't checked, so any button does the same.
 */
package com.teltetix.ezdisplay.activity;

import android.content.DialogInterface;

/**
 * OK on a streaming error: the device shows the starting picture again (in place of the dialog's
 * default, leaving the app).
 */
class DialogDismissCallback implements DialogInterface.OnClickListener {
    final MediaStreamingFragment fragment;

    DialogDismissCallback(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showStartingImage();
    }
}
