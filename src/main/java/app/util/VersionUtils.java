/*
 * Reads the installed package's version name through the package manager.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    /**
     * The version name of the installed app, or "" where the package manager doesn't know it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The versionName read above can itself be null; only the not-found case is turned
            // into "".
            return "";
        }
    }
}
