/*
 * Asks for a numeric passcode in an alert dialog and reports the outcome to the one listener set
 * by setListener. OK passes the typed text together with the Bundle given there, while the Cancel
 * button, Back or a touch outside all end in onPasscodeCanceled. The listener and its Bundle live
 * only in fields, so setListener must be called before the dialog is shown. A fragment that
 * Android recreates starts with neither, and the null checks then make its buttons do nothing.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.teltetix.mitenor.R;

/**
 * Asks for the passcode that the device shows; the answer, with the arguments given to
 * setListener, goes to the listener.
 */
public class PasscodeDialogFragment extends DialogFragment {

    public interface PasscodeListener {
        void onPasscodeCanceled();

        void onPasscodeEntered(String passcode, Bundle args);
    }

    private PasscodeListener listener;
    private Bundle args;

    public static PasscodeDialogFragment newInstance() {
        return new PasscodeDialogFragment();
    }

    public void setListener(PasscodeListener listener, Bundle args) {
        this.listener = listener;
        this.args = args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passcode = new EditText(getActivity());
        // Number keypad, with the digits hidden as they are typed.
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.passcode_title)
                .setView(passcode)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPasscodeEntered(passcode.getText().toString(), args);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button only dismisses the dialog, so onCancel does not run
                        // for it and the listener is told here instead.
                        canceled();
                    }
                })
                .create();
    }

    private void canceled() {
        if (listener != null) {
            listener.onPasscodeCanceled();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        canceled();
    }
}
