/*
 * Collects app, OS, locale and receiver details for reporting to a server. The device helpers read
 * parameters from a DeviceInfo: getDeviceId feeds getDeviceChecksum, and buildDeviceJson combines
 * the id, type, name, checksum and firmware parameter into one JSONObject. For Pigeon receivers it
 * also adds an OTA vendor from HostControlGateway. The app-level helpers read the package manager,
 * Build, the default Locale and string resources.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;

import account.HostControlGateway;
import app.pigeon.PigeonModelNames;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getPlatformName() {
        return "android";
    }

    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("AppUtils", "Failed to get app version");
            // Returns null when the package lookup fails, so callers must handle a null version.
            return null;
        }
        return info.versionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceChecksum(DeviceInfo device) {
        String bindkey = null;
        String checksum_key = null;
        // The hash input is the device id, a tab and the word bind. A null device or a missing or
        // empty id logs an error and returns null before any hashing.
        if (getDeviceId(device) != null && getDeviceId(device).length() > 0) {
            bindkey = getDeviceId(device) + '\t' + "bind";
        } else {
            Log.e("AppUtils", "Get Checksum Error! Cannot get device id!!");
            return null;
        }

        byte[] shaByte = null;
        MessageDigest md = null;
        try {
            // If MD5 is unavailable, md stays null and the method returns null.
            md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] bytes = bindkey.getBytes("UTF-8");
            md.update(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (md != null) {
            shaByte = md.digest();
            StringBuffer sb = new StringBuffer();
            // Each byte is masked to 0..255 and written as lowercase hex, with a 0 prepended to
            // single-digit values, so 0x0A gives 0a. The 16-byte MD5 digest therefore becomes 32
            // characters.
            for (int i = 0; i < shaByte.length; i++) {
                if (Integer.toHexString(0xFF & shaByte[i]).length() == 1) {
                    sb.append("0").append(
                            Integer.toHexString(0xFF & shaByte[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & shaByte[i]));
                }
            }
            checksum_key = sb.toString();
        }

        return checksum_key;
    }

    public static String getDeviceId(DeviceInfo device) {
        // A null device gives a null id, which getDeviceChecksum treats as missing.
        if (device == null) return null;
        return device.getParameter("deviceid");
    }

    public static java.lang.String getDeviceToken() {
        // Always returns null after logging an error.
        Log.e("AppUtils", "getDeviceToken Not implemented yet!");
		return null;
    }

    public static String getDeviceType(DeviceInfo device) {
        // Pigeon receivers get their model name from PigeonModelNames, while the other known kinds
        // get fixed labels. A null device fails every instanceof test and yields unknown.
        if (device instanceof PigeonDeviceInfo) {
            return PigeonModelNames.getModelName((PigeonDeviceInfo) device);
        } else if (device instanceof AirPlayDeviceInfo) {
            return "airplay";
        } else if (device instanceof AndroidRxInfo) {
            return "ezscreen";
        } else if (device instanceof GoogleCastDeviceInfo) {
            return "chromecast";
        } else {
            return "unknown";
        }
    }

    public static String getDeviceName(DeviceInfo device) {
        if (device != null) {

            // Prefers getName and falls back to the name parameter. A null device gives an empty
            // string, not null.
            if (device.getName() != null)
                return device.getName();

            return device.getParameter("name");
        }
        return "";
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        // Joins language and country with a hyphen, such as en-US. When no country is set the
        // result ends with the hyphen, such as en-.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getCountryCode() {
        if (Locale.getDefault().getCountry() != null) {
            // Returns the default locale's country code, which is an empty string when no country
            // is set.
            return Locale.getDefault().getCountry();
        } else {
            return "US";
        }
    }

    public static String getPreferredStorage(Context context) {
        return context.getResources().getString(R.string.preferred_storage);
    }

    public static java.lang.String getProtocolVersion(Context context) {
        return context.getResources().getString(R.string.protocol_version);
    }

    /**
     * Always returns an object, and it is empty for a null device. JSONObject.put with a null
     * value removes the key, so a null checksum or parameter leaves that key out.
     */
    public static JSONObject buildDeviceJson(DeviceInfo device) throws JSONException {
        JSONObject deviceJson = new JSONObject();

        if (device != null) {
            String deviceId = getDeviceId(device);
            String checksum = getDeviceChecksum(device);
            String deviceName = getDeviceName(device);
            String deviceType = AppUtils.getDeviceType(device);

            deviceJson.put("id", deviceId);
            deviceJson.put("type", deviceType);
            deviceJson.put("name", deviceName);
            deviceJson.put("checksum", checksum);

            deviceJson.put("fw_version", device.getParameter("srcvers"));

            if (device instanceof PigeonDeviceInfo) {
                HostControlGateway hostControlGateway = HostControlGateway.getInstance();
                // ota_vendor is added only when the gateway exists and already holds an OTA
                // config.
                if ((hostControlGateway != null) && (hostControlGateway.getOtaConfig() != null)) {
                    deviceJson.put("ota_vendor", hostControlGateway.getOtaConfig().getVendor());
                }
            }
        }
        return deviceJson;
    }
}
