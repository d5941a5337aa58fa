/*
 * Shows a plain dialog with the app's rationale text and OK and Cancel buttons; what each button
 * does is left to the caller's listeners.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.teltetix.mitenor.R;

/**
 * Tells why the app asks for a permission before the system asks.
 */
public abstract class PermissionDialogs {

    /**
     * OK goes on to the system's request; cancel (may be null) leaves it.
     */
    public static void showRationale(Activity activity, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // The dialog isn't kept or returned, so only its buttons or the system dismiss it.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_rationale)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }
}
