/*
 * Both methods build the same explicit intent for the system settings' tethering screen. Check
 * isTetheringSupported before startTethering, which fails with an exception when no such screen
 * exists.
 */
package com.teltetix.ezdisplay.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Tethering is turned on by the user in the system's tethering settings (an app can't turn it on
 * itself); this opens that screen.
 */
public class HotspotManager {
    private final Context context;

    public HotspotManager(Context context) {
        this.context = context;
    }

    private Intent tetherSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets a context that isn't an activity, such as the application's,
        // start the screen.
        return new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * True where the phone has the system's tethering settings.
     */
    public boolean isTetheringSupported() {
        return tetherSettings().resolveActivity(context.getPackageManager()) != null;
    }

    public void startTethering() {
        context.startActivity(tetherSettings());
    }
}
