/*
 * A dialog fragment that asks whether to leave the app. Its two buttons call the matching method
 * of the ExitDialogListener set through setListener. The dialog itself does no exiting; it only
 * reports which button was pressed.
 */
package com.teltetix.iezvu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltetix.mitenor.R;

/**
 * Asks whether to leave the app. Exit and Cancel go straight to the listener, so setListener must
 * be called before the dialog is shown.
 */
public class ExitDialog extends DialogFragment {

    /**
     * onExit is called for the positive button and onCancel for the negative button.
     */
    public interface ExitDialogListener {
        void onCancel();

        void onExit();
    }

    /**
     * This field is null until setListener is called, and the button handlers read it when a
     * button is clicked.
     */
    private ExitDialogListener listener;

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built fresh each time the fragment creates it, using the fragment's
        // activity as its context. An AlertDialog button also closes the dialog after its handler
        // runs.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }
}
