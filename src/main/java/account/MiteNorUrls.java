/*
 * Builds every address the app uses from a few stored settings. The maker's server base, chosen by
 * debug mode or overridden in MiteNorSettings, feeds the API, upgrade, web and cloud addresses.
 * The channel service has its own setting, and device pages come from the device's address and
 * announced port. Preferences are read on every call, so a changed setting applies to the next
 * address built. Upgrade and web pages share deviceQuery for their query, and a caller's extra
 * text is appended after it without encoding.
 */
package account;

import android.content.Context;
import android.net.Uri;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import app.util.VersionUtils;

/**
 * The addresses of the maker's servers. Debug mode (the long hold on the start screen's logo)
 * switches to the test host; the setting "server_base_url" in MiteNorSettings, where it is set,
 * points them all at another host, such as a stand-in on this machine.
 */
public abstract class MiteNorUrls {

    /**
     * Read from the same MiteNorSettings preferences as the overrides; false when never set.
     */
    public static boolean isDebugMode(Context context) {
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getBoolean("mitenor_debug_mode", false);
    }

    public static String getServerBaseUrl(Context context) {
        // server_base_url wins in both modes; debug mode only picks the default used when it is
        // absent.
        String host = isDebugMode(context) ? "http://test.service.example" : "https://www.service.example";
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("server_base_url", host);
    }

    /**
     * The address whose certificate the web viewer accepts even when the system doesn't: the
     * maker's server that the app uses.
     */
    public static String getTrustedUrl(String server) {
        // Returns its argument unchanged, so the trusted address is exactly the one passed.
        return server;
    }

    public static String getApiBaseUrl(Context context) {
        return getServerBaseUrl(context) + "/api";
    }

    /**
     * The device's own web server: "http://ADDRESS/", or on the port that it announces as
     * "webport".
     */
    public static String getDeviceBaseUrl(DeviceInfo deviceInfo) {
        String port = deviceInfo.getParameter("webport");
        return "http://" + deviceInfo.getIpAddress().getHostAddress() + (port == null ? "" : ":" + port) + "/";
    }

    /**
     * Who asks: the app and its version, and the device's id, firmware and vendor.
     */
    public static String deviceQuery(Context context, DeviceInfo deviceInfo) {
        // Uri.Builder encodes each value. A missing device value is sent empty, as vendor= rather
        // than left out, and with no device only app_id and app_version are sent.
        Uri.Builder query = new Uri.Builder().appendQueryParameter("app_id", context.getPackageName())
                .appendQueryParameter("app_version", VersionUtils.getVersionName(context));
        if (deviceInfo != null) {
            for (String name : new String[]{"deviceid", "srcvers", "vendor"}) {
                String value = "vendor".equals(name) ? deviceInfo.getVendor() : deviceInfo.getParameter(name);
                query.appendQueryParameter(name, value == null ? "" : value);
            }
        }
        // The encoded query has no leading "?", which upgradeUrl and webPage add themselves.
        return query.build().getEncodedQuery();
    }

    private static String upgradeUrl(Context context, String page, DeviceInfo deviceInfo, String type) {
        // type follows the query as given, so it must start with "&", as getTypeParam's result
        // does. For example, "&type=offline" gives .../upgrade/notice.php?app_id=...&type=offline.
        return getServerBaseUrl(context) + "/upgrade/" + page + "?" + deviceQuery(context, deviceInfo) + (type == null ? "" : type);
    }

    public static String getUpgradeNoticeUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "notice.php", deviceInfo, type);
    }

    public static String getPageUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "app.php", deviceInfo, type);
    }

    public static String getDlnaInfoUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "dlna.php", deviceInfo, type);
    }

    public static String getMiraUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "miracast.php", deviceInfo, type);
    }

    public static String getUpdateJsUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "aiur.php", deviceInfo, type);
    }

    /**
     * The newest firmware that the maker's server has for the device (its vendor and version go in
     * the query).
     */
    public static String getFirmwareUrl(Context context, DeviceInfo deviceInfo) {
        // Passes no type, so the address ends with the device query.
        return upgradeUrl(context, "firmware.php", deviceInfo, null);
    }

    public static String getAdverUrl(Context context, DeviceInfo deviceInfo, String type) {
        return upgradeUrl(context, "adver.php", deviceInfo, type);
    }

    /**
     * A page of the device's own web server.
     */
    private static String devicePage(DeviceInfo deviceInfo, String page) {
        // page must have no leading slash, because the base already ends with one.
        return getDeviceBaseUrl(deviceInfo) + page;
    }

    /**
     * The theme that the device serves (its pictures are named relative to the device's base URL).
     */
    public static String getThemeUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "theme/theme.json");
    }

    public static String getMainPageUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "index.html");
    }

    public static String getWebSettingUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "setting.html");
    }

    public static String getRs232CtrlUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "rs232ctrl.html");
    }

    public static String getAirdiskUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "airdisk.html");
    }

    public static String getCbvUrl(DeviceInfo deviceInfo) {
        return devicePage(deviceInfo, "airview.html");
    }

    /**
     * A page of the maker's web service for this device; extra is appended to its query as given.
     */
    private static String webPage(Context context, String page, DeviceInfo deviceInfo, String extra) {
        // Has the same shape as upgradeUrl, but under /web/.
        return getServerBaseUrl(context) + "/web/" + page + "?" + deviceQuery(context, deviceInfo) + (extra == null ? "" : extra);
    }

    public static String getAppsUrl(Context context, DeviceInfo deviceInfo, String extra) {
        return webPage(context, "apps.php", deviceInfo, extra);
    }

    public static String getCloudVideoUrl(Context context, DeviceInfo deviceInfo, String extra) {
        return webPage(context, "cloudvideo.php", deviceInfo, extra);
    }

    public static String getCommentUrl(Context context, DeviceInfo deviceInfo, String extra) {
        return webPage(context, "comment.php", deviceInfo, extra);
    }

    public static String getWebUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        // Only here is the caller's value encoded; a null session id is sent as an empty session=.
        return webPage(context, "index.php", deviceInfo, "&session=" + Uri.encode(sessionId == null ? "" : sessionId));
    }

    /**
     * The "type" that the maker's server is told for the app's own devices: the app's variant.
     */
    public static String getTypeParam(DeviceInfo deviceInfo, String variant) {
        // The result is the variant as given after "&type=", ready to pass as type or extra to the
        // page builders above.
        return "&type=" + variant;
    }

    /**
     * The app's page of the maker's web service, for the phone's region or for the US.
     */
    public static String getAndroidWebUrl(Context context, DeviceInfo deviceInfo, String extra) {
        return webPage(context, "android.php", deviceInfo, extra);
    }

    public static String getAndroidWebUsUrl(Context context, DeviceInfo deviceInfo, String extra) {
        return webPage(context, "android_us.php", deviceInfo, extra);
    }

    /**
     * The maker's help and advert page, which the app opens with the device's details.
     */
    public static String getAdbUrl(Context context) {
        return getServerBaseUrl(context) + "/web/help.php";
    }

    /**
     * The maker's channel service, where the login page and the channel's movies are; the setting
     * "channel_base_url" in MiteNorSettings, where it is set, points it at another host.
     */
    public static String getChannelUrl(Context context) {
        // Unlike the other servers, this default doesn't change in debug mode.
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("channel_base_url", "https://channel.example");
    }

    /**
     * Where a played item is added to the channel's history.
     */
    public static String getHistoriesUrl(Context context) {
        // Built on the channel address, so channel_base_url moves it as well.
        return getChannelUrl(context) + "/ez/channel/histories";
    }

    /**
     * Where the wired device's log (its details and the phone's) is sent.
     */
    public static String getWireLogUrl(Context context) {
        // Like the other upgrade and cloud addresses, this one moves with server_base_url and with
        // debug mode.
        return getServerBaseUrl(context) + "/upgrade/wire_log.php";
    }

    /**
     * Where a device scanned by its QR code is looked up on the maker's server.
     */
    public static String getDeviceInfoUrl(Context context) {
        return getServerBaseUrl(context) + "/upgrade/device_info.php";
    }

    /**
     * The maker's cloud, where the user's account and profile are.
     */
    public static String getCloudBaseUrl(Context context) {
        // The sign-in, sign-out and account pages below all hang off this path.
        return getServerBaseUrl(context) + "/cloud";
    }

    /**
     * The sign-in page.
     */
    public static String getAuthUrl(Context context) {
        return getCloudBaseUrl(context) + "/ugc/auth/login";
    }

    public static String getLogoutUrl(Context context) {
        return getCloudBaseUrl(context) + "/ugc/auth/logout";
    }

    public static String getAccountEditUrl(Context context) {
        return getCloudBaseUrl(context) + "/ugc/auth/edit";
    }
}
