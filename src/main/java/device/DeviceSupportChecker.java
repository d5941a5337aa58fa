/*
 * Static helpers that share no state. They store string preferences per tag in private
 * SharedPreferences files, compare dotted versions, and check whether the phone is on a device's
 * own access point. They also show string-resource toasts, apply the device capability filter, and
 * upload an instruction picture to a device over HTTP. The class is abstract and has only static
 * members, so it is never instantiated.
 */
package device;

import android.content.Context;
import android.widget.Toast;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.devicelist.item.TypedDeviceItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import account.NetworkUtils;
import app.config.FeatureFlags;
import app.util.LogUtil;
import app.util.VersionUtils;
import http.HttpResponseDumper;
import app.wifi.WifiUtils;
import devicefilter.CapabilityFilter;

/**
 * Stored values of the app: each caller keeps its values in the preference file named by its tag.
 */
public abstract class DeviceSupportChecker {

    private static SharedPreferences preferences(Context context, String tag) {
        // Each tag is its own private preference file, so the same key under two tags holds two
        // separate values.
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    /**
     * Gives "" for a value never stored.
     */
    public static String readPreference(Context context, String key, String tag) {
        return preferences(context, tag).getString(key, "");
    }

    public static void writePreference(Context context, String value, String key, String tag) {
        // apply writes to disk asynchronously, but a readPreference right after it already sees
        // the new value in memory.
        preferences(context, tag).edit().putString(key, value).apply();
    }

    /**
     * The apps installed on this phone.
     */
    public static List<ApplicationInfo> getInstalledApps(PackageManager packageManager) {
        // Flags of 0 ask for no extra metadata on each entry.
        return packageManager.getInstalledApplications(0);
    }

    /**
     * Whether a dotted version ("1.10.2") is newer than another; missing parts count as 0 and a
     * part that is no number as 0.
     */
    public static boolean isNewerVersion(String newest, String current) {
        if (newest == null || current == null) {
            return false;
        }
        // Surrounding spaces are trimmed. The dot is escaped because split takes a regular
        // expression.
        String[] a = newest.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        // Walks as many parts as the longer string has. Example: "1.10" against "1.9.5" compares 1
        // with 1, then 10 with 9, and returns true before reaching the third part.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // All parts are equal, as with "1.2" and "1.2.0", so the version is not newer.
        return false;
    }

    private static int number(String part) {
        // Keeps only the leading digits: "10b" gives 10 and "rc1" gives 0. A digit run too long
        // for an int makes parseInt throw NumberFormatException.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Whether the phone reaches the device through the device's own access point, which carries
     * the device's name.
     */
    public static boolean isSupported(DeviceInfo deviceInfo) {
        // Quotes around the SSID are stripped before comparing. A null SSID never matches.
        String ssid = NetworkUtils.cleanQuotedValue(WifiUtils.getConnectedSsid(Application.getAppContext()));
        return ssid != null && ssid.equals(deviceInfo.getName());
    }

    /**
     * Shows the message that the app's strings hold under the key (dots read as underscores),
     * after the title and before the extra text; a key with no such string shows nothing.
     */
    public static void showMessage(Context context, String title, String key, String extra) {
        // getIdentifier returns 0 when nothing matches. Example: key "err.timeout" looks up the
        // string resource err_timeout.
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        if (id != 0) {
            // Title, message and extra are joined with no separator, so callers must supply their
            // own spacing.
            Toast.makeText(context, title + context.getString(id) + extra, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Whether the app works on this phone without Google Play services: they only bring push
     * messages, so every phone does.
     */
    public static boolean isCompatibleDevice() {
        return true;
    }

    /**
     * A device that the device list would not show is not connected to by itself either.
     */
    public static boolean isExcluded(DeviceInfo deviceInfo) {
        // A fresh filter and a fresh item are built on every call, using the application context.
        return new CapabilityFilter().rejects(Application.getAppContext(), new TypedDeviceItem(deviceInfo));
    }

    /**
     * Puts the instruction picture (the app's copy or the maker's) on the device at the given
     * address through its upload page, so that the device shows how to go on while the chosen app
     * opens; gives the device's answer.
     */
    public static String fetchInstructions(URL picture, String server) throws IOException {
        // try-with-resources closes the picture stream even when the upload throws.
        try (InputStream in = picture.openStream()) {
            // The device's base URL is built as plain http from the given host, and the upload
            // path is passed separately.
            return HttpResponseDumper.upload(in, "instructions.jpg", "http://" + server + "/", "cgi-bin/upload.cgi");
        }
    }

    /**
     * Logs the device's answer to the instruction picture.
     */
    public static void saveInstructions(String answer) {
        LogUtil.logVerbose("DeviceSupportChecker", "instructions: " + answer);
    }

    /**
     * The app's variant, as the maker's help pages take it ("tt").
     */
    public static String getTtValue(Context context) {
        return FeatureFlags.getAppVariant();
    }

    /**
     * What the maker's help pages are told last: the app's version.
     */
    public static String getQuerySuffix(Context context) {
        // Starts with "&", so it is meant to be appended to a query string that already has
        // parameters.
        return "&ver=" + VersionUtils.getVersionName(context);
    }
}
