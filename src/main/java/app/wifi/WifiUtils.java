/*
 * Static helpers for Wi-Fi setup. They read the phone's current SSID, look up the ids of saved
 * networks, name the cached device image file, and pull the SoftAP SSID, vendor and decrypted
 * password out of a config map built by WifiConfigParser. The quoted variants wrap values in
 * double quotes, the form WifiConfiguration uses for SSIDs and passwords.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class WifiUtils {
    public static String getConnectedSsid(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // An SSID is returned only when the Wi-Fi network reports connected and its info has a
        // non-empty SSID; otherwise the result is null. The value is passed on as the platform
        // reports it, quotes included.
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                return connectionInfo.getSSID();
            }
        }
        return null;
    }

    public static File getDeviceImageFile(Context context) {
        // Always the same cache path, so each write replaces the previous image.
        return new File(context.getCacheDir(), "deviceImg.png");
    }

    /**
     * Extracts the device ssid and remove the quotes.
     *
     * @param decodedConfig Passed configuration with or without quotes.
     */
    static public String getSoftApSsidUnquoted(Map decodedConfig) {
        String ssid = getQuotedSoftApSsid(decodedConfig);
        //Remove quotes if found.
        ssid = ssid.replaceAll("\"", "");
        return ssid;
    }

    /**
     * Retrieves the networkId for an SSID, if present in the config list.
     *
     * @return The network id if the network exists, otherwise -1.
     */
    static public int findNetworkId(Context context, String ssid) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();

        // A missing configured list gives -1, the same as no match.
        if (existingConfigs == null) {
            return -1;
        }
        for (WifiConfiguration exiConfig : existingConfigs) {
            // The comparison is exact, so the argument must be quoted or unquoted the same way as
            // the stored SSID; the first match wins.
            if (exiConfig.SSID.equals(ssid)) {
                return exiConfig.networkId;
            }
        }
        return -1;
    }

    static public String getQuotedPassword(Map decodedConfig) {
        // A failed decryption returns null, which String.format writes as the text null between
        // the quotes.
        String password = WifiConfigParser.decryptPassword((String) decodedConfig.get("P"));
        return String.format("\"%s\"", password);
    }

    static public String getPassword(Map decodedConfig) {
        // Null when the P value cannot be decrypted.
        return WifiConfigParser.decryptPassword((String) decodedConfig.get("P"));
    }

    static public String getSoftApSsid(Map decodedConfig) {
        return (String) decodedConfig.get("softap_ssid");
    }

    static public String getQuotedSoftApSsid(Map decodedConfig) {
        // Example: a softap_ssid of abc becomes a five-character string, abc wrapped in double
        // quotes.
        return String.format("\"%s\"", decodedConfig.get("softap_ssid"));
    }

    /**
     * The network's name as a scan found it.
     */
    static public String getSsid(ScanResult result) {
        return result.SSID;
    }

    static public String getVendor(Map decodedConfig) {
        return (String) decodedConfig.get("vendor");
    }
}
