package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's consent and debug choices, kept in the app's settings file: tracking is allowed until
 * the user turns it off; the debug toast and notification are off until turned on.
 */
public abstract class CrossBorderConsent {

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE);
    }

    public static boolean isAppTrackingAllowed(Context context) {
        return settings(context).getBoolean("app_tracking_allowed", true);
    }

    public static boolean isDefaultTrackingAllowed(Context context) {
        return settings(context).getBoolean("default_tracking_allowed", true);
    }

    public static boolean isToastEnabled(Context context) {
        return settings(context).getBoolean("debug_toast_enabled", false);
    }

    public static boolean isNotificationEnabled(Context context) {
        return settings(context).getBoolean("debug_notification_enabled", false);
    }

    /**
     * When the app was first started (milliseconds), kept from the first call on.
     */
    public static long getFirstLaunchTime(Context context) {
        SharedPreferences settings = settings(context);
        if (!settings.contains("first_launch_time")) {
            settings.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
        return settings.getLong("first_launch_time", 0);
    }
}
