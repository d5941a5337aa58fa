package account;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Utility class for checking if the app has the permissions it needs.
 */
public abstract class PermissionUtils {

    /**
     * Returns true if all the required permissions have been granted on
     * the current device, or if context or permissions is null; false otherwise.
     * @param context application context to use for checking permissions
     * @param permissions A list of the permissions the app needs
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or permission list skips the check and reports granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Returns at the first permission not granted.
                if (ContextCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        // An empty permission list also yields true.
        return true;
    }


}
