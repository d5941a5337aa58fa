/*
 * Checks the draw-over-other-apps permission and, when it is missing, opens the system settings
 * screen for this package so the user can grant it.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Before a floating window shows: without the right to draw over other apps, the system's screen
 * that grants it opens.
 */
public abstract class WindowHelper {

    public static void prepare(Context context) {
        if (!Settings.canDrawOverlays(context)) {
            // NEW_TASK is needed when the context is not an activity.
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
