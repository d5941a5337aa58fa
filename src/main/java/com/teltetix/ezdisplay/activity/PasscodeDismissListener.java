/*
 * Used as a dialog button's handler: a click opens a fresh passcode dialog whose answer goes back
 * to the activity.
 */
package com.teltetix.ezdisplay.activity;

import android.content.DialogInterface;

/**
 * OK on a wrong passcode: the passcode is asked again (in place of the dialog's default, leaving
 * the app).
 */
class PasscodeDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    PasscodeDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PasscodeDialogFragment passcode = PasscodeDialogFragment.newInstance();
        // No Bundle: a second try carries nothing along.
        passcode.setListener(activity, null);
        passcode.show(activity.getFragmentManager(), "passcodeDialogFragment");
    }
}
