/*
 * Reads facts about the phone and keeps per-install values in the app's shared preferences: random
 * ids created on first read, and a Wi-Fi MAC address saved from a device. The id and MAC methods
 * share one preferences file and fixed key names, so readers and writers such as getMacOrDefault
 * and saveMac must keep using the same ones.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.UUID;

import app.util2.LastMirrorPrefs;

/**
 * Facts about the phone the app runs on.
 */
public abstract class DeviceUtils {

    /**
     * A tablet is a screen at least 600dp wide on its shorter side.
     */
    /**
     * A tablet's screens are laid out in landscape.
     */
    public static boolean shouldUseLandscape(Context context) {
        return isTablet(context);
    }

    /**
     * smallestScreenWidthDp ignores rotation, so the result is the same in portrait and landscape.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static String getDeviceId(Context context) {
        // Read from the platform, not created and stored by the app as getClientId's value is.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random id made on first use and kept, so that the servers tell this install apart.
     */
    public static String getClientId(Context context) {
        // getAaValue returns this same value, since both read the "client_id" key.
        return getString(context, "client_id");
    }

    /**
     * A random id made on first use and kept under the given key, such as the name that this
     * phone's own receiver announces.
     */
    public static synchronized String getString(Context context, String key) {
        // Synchronized so two first calls can't each make and store a different id.
        SharedPreferences preferences = context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            // apply saves in the background; the value is returned at once, and later reads see it
            // in the in-memory preferences.
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }

    /**
     * This phone's Wi-Fi MAC address as a device last told it (apps can't read their own since
     * Android 6), or the given default before any did.
     */
    public static String getMacOrDefault(Context context, String defaultMac) {
        // The stored value comes from saveMac, trimmed; nothing here checks its format.
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("mac_address", defaultMac);
    }

    /**
     * How the phone streams to its device: 1 over the network, 2 over the cable once a wired
     * device was connected.
     */
    public static int getStreamingMode(Context context) {
        return LastMirrorPrefs.isWireConnected(context) ? 2 : 1;
    }

    public static String getMacAddress(Context context) {
        // Falls back to the fixed default when no device has told a MAC yet.
        return getMacOrDefault(context, "02:00:00:00:00:00");
    }

    public static void saveMac(Context context, String mac) {
        // trim drops surrounding whitespace before storing; a null mac throws.
        context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit().putString("mac_address", mac.trim()).apply();
    }

    /**
     * The whole size of the phone's display, in pixels.
     */
    public static void getDisplaySize(Context context, Point size) {
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
    }

    /**
     * The height of the navigation bar at the bottom of the display, in pixels; 0 where the
     * platform tells none.
     */
    public static int getNavigationBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // The same lookup as in AppExitHelper, through this context's resources.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * This phone, as the maker's help pages take it ("aa"): the install's own id.
     */
    public static String getAaValue(Context context) {
        return getClientId(context);
    }
}
