/*
 * Switches a screen's status bar between translucent and plain by adding or clearing the window's
 * translucent-status flag.
 */
package util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The status bar over a screen: see-through, so the screen's own colours show under it, or
 * plain.
 */
public final class StatusBarHelper {
    /**
     * Used only through its static method; no instances.
     */
    private StatusBarHelper() {
    }

    public static void setStatusBar(Activity activity, boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
