/*
 * Shows the settings screen built from the preferences XML, and offers static readers that any
 * component with a Context can call. Each reader looks its key up in the default shared
 * preferences and returns a fallback when the key was never saved.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.teltetix.mitenor.R;

/**
 * The app's settings: this phone's name as others see it, whether the device list shows the
 * devices' Wi-Fi networks and auto-connect may join them, and the preferred device with its
 * network. The values live in the default preferences, where the readers below find them.
 */
public class MiteNorPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the user saves a value through this screen, every reader below returns its
        // default.
        addPreferencesFromResource(R.xml.preferences);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static String getHostName(Context context) {
        // With no saved name, the device's model string from Build is returned.
        return getString(context, "host_name", Build.MODEL);
    }

    /**
     * Both switches read false until the user turns them on.
     */
    public static boolean shouldFindWifiAp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("find_wifi_ap", false);
    }

    public static boolean shouldSwitchWifiAp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("switch_wifi_ap", false);
    }

    public static String getPreferDeviceSsid(Context context) {
        // An empty string, not null, means no preferred device has been chosen; the SSID reader
        // below works the same way.
        return getString(context, "prefer_device_ssid", "");
    }

    public static String getSsidRelatedToPreferDevice(Context context) {
        return getString(context, "ssid_related_to_prefer_device", "");
    }
}
