/*
 * Reuses the non-cancelable dialog but installs an empty OK listener before the base builds it, so
 * OK only closes the alert instead of exiting and disconnecting.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class PausedByProjectorAlert extends NonCancelableDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setPositiveListener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return super.onCreateDialog(savedInstanceState);
    }
}
