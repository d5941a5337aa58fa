/*
 * Builds a modal alert dialog from the fragment's arguments: a title string or title resource ID,
 * an icon and a message. Its OK button runs positiveListener, or exits the app through
 * AppExitHelper when that listener is null.
 */
package com.teltetix.debug.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util.AppExitHelper;

public class ExceptionAlertDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener positiveListener;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        // If we do not have a title string, check if a resource ID is provided
        if (null == title && 0 != bundle.getInt("title_res_id")) {
            title = getActivity().getString(bundle.getInt("title_res_id"));
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(bundle.getInt("icon"))
                .setMessage(bundle.getString("message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, positiveListener != null ? positiveListener : new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppExitHelper.exitApp(getActivity());
                    }
                });
        Dialog dialog = alertDialogBuilder.create();
        // Together with setCancelable(false) and the key listener below, this leaves the OK button
        // as the way out of the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Catch and disable Android back key button.
                if (KeyEvent.KEYCODE_BACK == i)
                    return true;
                // Returning false for every other key lets the dialog handle it as usual.
                return false;
            }
        });
        return dialog;
    }
}
