/*
 * Shows an alert dialog that neither the back key nor an outside touch can dismiss, with its
 * title, message and icon read from the fragment's argument bundle. The two factories fill that
 * bundle, one with a literal title and one with a string resource id, and onCreateDialog reads it
 * back. The OK button runs the listener given to setPositiveListener. With no listener, OK leaves
 * the app (to home when the host is an IEzVuActivity) and disconnects the device manager. The
 * listener must be set before the dialog is created to take effect.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util.AppExitHelper;

import com.teltetix.iezvu.activity.IEzVuActivity;

import device.DeviceManager;

public class NonCancelableDialogFragment extends DialogFragment {
    /**
     * Stores only the resource id under "title_res_id", so onCreateDialog turns it into text
     * against the host activity when the dialog is built.
     */
    public static NonCancelableDialogFragment newInstanceWithResTitle(int resId, String message, int icon) {
        NonCancelableDialogFragment f = new NonCancelableDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_res_id", resId);
        args.putString("message", message);
        args.putInt("icon", icon);
        f.setArguments(args);
        return f;
    }

    /**
     * A null title is stored as null; with no resource id as well, the dialog is built with no
     * title text.
     */
    public static NonCancelableDialogFragment newInstance(String title, String message, int icon) {
        NonCancelableDialogFragment f = new NonCancelableDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", icon);
        f.setArguments(args);
        return f;
    }

    /**
     * Held only on this instance and not in the arguments; null makes onCreateDialog use the
     * exit-and-disconnect default.
     */
    private DialogInterface.OnClickListener positiveListener;

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        String title = b.getString("title");
        // The literal title wins, and the resource id is looked up only when it is nonzero, since
        // getInt gives 0 for a missing key.
        if (title == null && b.getInt("title_res_id") != 0) {
            title = getActivity().getString(b.getInt("title_res_id"));
        }
        AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity()).
                setTitle(title).
                setIcon(b.getInt("icon")).
                setMessage(b.getString("message"));
        // Together with setCanceledOnTouchOutside and the back-key listener below, this leaves the
        // OK button as the only way to close the dialog.
        b1.setCancelable(false);
        Dialog dialog = b1.setPositiveButton(android.R.string.ok, positiveListener != null ? positiveListener : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hosts of type IEzVuActivity go back to home and any other host exits the app;
                // the disconnect runs after either.
                if (getActivity() instanceof IEzVuActivity) {
                    AppExitHelper.exitToHome(getActivity());
                } else {
                    AppExitHelper.exitApp(getActivity());
                }
                DeviceManager.getInstance().disconnect();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so the dialog never handles it; all other
                // keys return false and pass through.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }
}
