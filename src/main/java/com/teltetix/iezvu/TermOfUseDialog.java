/*
 * Dialog fragment whose dialog is an alert built from string resources for the title and the text.
 */
package com.teltetix.iezvu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.teltetix.mitenor.R;

/**
 * Shows the terms of use; OK closes it.
 */
public class TermOfUseDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.term_of_use)
                .setMessage(R.string.term_of_use_content)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
