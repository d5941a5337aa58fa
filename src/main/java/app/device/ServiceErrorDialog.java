/*
 * Wraps one alert whose only button runs the given action. init must come before setCancelable or
 * show, which use the dialog it builds.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Says that a service the app needs is missing; its button runs the given fix.
 */
public class ServiceErrorDialog {
    private AlertDialog dialog;

    public void init(Activity activity, int messageResId, final Runnable fix) {
        // The dialog is not cancelable at first, so only its button closes it, running fix.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        fix.run();
                    }
                })
                .create();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }
}
