/*
 * Shows a titled list of strings in an alert dialog and passes the chosen entry to a listener
 * supplied by the caller.
 */
package com.teltetix.iezvu.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ListDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener listener;
    public void showList(FragmentManager manager, int titleId, String [] items, DialogInterface.OnClickListener listener) {
        // The title resource id and the items travel in the arguments bundle and are read back in
        // onCreateDialog. The listener is held only in this field.
        this.listener = listener;
        Bundle args = new Bundle(2);
        args.putStringArray("list", items);
        args.putInt("title", titleId);
        this.setArguments(args);
        show(manager,ListDialogFragment.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt("title"));
        builder.setItems(getArguments().getStringArray("list"), listener);
        return builder.create();
    }
}
