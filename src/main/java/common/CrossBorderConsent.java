/*
 * Static reads and writes over one private SharedPreferences file, which each method fetches anew
 * from the given context. The defaults written into each getter are the only place the initial
 * values live. A key the user never touched answers with that default, and nothing is stored until
 * a save method or getFirstLaunchTime writes it. Saves use apply, so they return before the write
 * reaches disk, yet later reads in the same process already see the new value.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's consents and the app's own settings, kept in the app's settings file: tracking and
 * cross-border transfer are allowed until the user turns them off; the debug choices (toast,
 * notification, stream dumps, custom encoding, forced portrait) are off until turned on.
 */
public abstract class CrossBorderConsent {

    private static SharedPreferences settings(Context context) {
        // Every method goes through here, so they all share one file; MODE_PRIVATE keeps it to
        // this app.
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
        // The time is stored only on the very first call. If the first call is at time T, every
        // later call, even after restarts, returns T.
        if (!settings.contains("first_launch_time")) {
            settings.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
        // apply has already updated the in-memory copy, so this read sees the value just put and
        // the 0 default is not returned.
        return settings.getLong("first_launch_time", 0);
    }

    /**
     * Whether the user lets the app send its records to the maker's servers abroad.
     */
    public static boolean isAllowed(Context context) {
        return settings(context).getBoolean("cross_border_allowed", true);
    }

    /**
     * Whether this phone's Bluetooth is ready to carry the device's sound (the user's choice).
     */
    public static boolean isSystemPrepared(Context context) {
        return settings(context).getBoolean("bluetooth_audio_prepared", true);
    }

    /**
     * Whether the encoded screen and sound are also written to files, for debugging.
     */
    public static boolean isDumpEnabled(Context context) {
        return settings(context).getBoolean("debug_dump_enabled", false);
    }

    public static boolean isForcePortrait(Context context) {
        return settings(context).getBoolean("debug_force_portrait", false);
    }

    /**
     * Whether the screen is encoded at the bit rate and frame rate set here instead of the
     * defaults.
     */
    public static boolean isCustomEncodingEnabled(Context context) {
        return settings(context).getBoolean("debug_custom_encoding", false);
    }

    public static int getCustomBitrate(Context context) {
        // An unset bit rate reads as 4000000 and an unset frame rate as 30.
        return settings(context).getInt("debug_custom_bitrate", 4000000);
    }

    public static float getCustomFrameRate(Context context) {
        // getFloat throws ClassCastException if this key was stored as another type, so it must
        // always be written as a float.
        return settings(context).getFloat("debug_custom_frame_rate", 30f);
    }

    /**
     * Whether the phone's sound goes to the device while it mirrors.
     */
    public static boolean loadAudioSetting(Context context) {
        return settings(context).getBoolean("mirror_audio", true);
    }

    public static void saveAudioSetting(Context context, boolean enabled) {
        settings(context).edit().putBoolean("mirror_audio", enabled).apply();
    }

    /**
     * The IP cameras that the user added, as JSON; "" before any.
     */
    public static String loadDevicesJson(Context context) {
        // Nothing here checks that the saved text is valid JSON. Callers parse it and must cope
        // with the value returned before any save.
        return settings(context).getString("ipcam_devices", "");
    }

    public static void saveDevicesJson(Context context, String json) {
        settings(context).edit().putString("ipcam_devices", json).apply();
    }
}
