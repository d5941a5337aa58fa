/*
 * Static helpers that fetch per-device settings from servers and cache the results.
 * fetchMacAndSendInfo runs the flow for a connected device. It resolves the MAC, asking a
 * PigeonDeviceInfo device when only the placeholder is cached. It then requests the OTA config
 * through HostControlGateway, and DeviceInfoResponseHandler and ConfigDownloadCallback turn the
 * reply into a standby image through applyStandbyImage, while a JSON device report is posted to
 * the device. The other loaders each run one HttpRequestTask on the AsyncTask thread pool and then
 * either filter the reply before forwarding it to a FetchCallback or store it in
 * SharedPreferences.
 */
package account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import app.support.NotificationConfig;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.iezvu.DLNASupportListDialogFragment;
import com.teltetix.iezvu.MiracastFragment;

import app.util.DeviceUtils;
import app.util.ImageDownloadTask;
import app.util.VersionUtils;
import app.util.LogUtil;
import app.util.NetworkUtil;

import app.script.JavaScriptHelper;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import http.HttpResponseDumper;

import security.SslUtils;

import device.DeviceSupportChecker;
import device.HttpRequestTask;
import device.HttpRequestTask.FetchCallback;

import app.config.FeatureFlags;

import logging.LogEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class SchemaUpdateUtils {

    /**
     * Every path ends in callback.onResult: with the device's reply when its request completes
     * without an exception, and otherwise, or for devices that do not qualify, with
     * DeviceUtils.getMacAddress.
     */
    public static void fetchMacAddress(
            final Context context,
            final MacAddressCallback callback,
            final DeviceInfo deviceInfo
    ) {
        // Only a Pigeon device is asked for the MAC while the cached one is the placeholder.
        if (isPigeonWithDefaultMac(context, deviceInfo)) {
            // The body returned from this endpoint is stored and reported as the MAC; the base URL
            // comes from MiteNorUrls.getDeviceBaseUrl.
            final String macUrl = MiteNorUrls.getDeviceBaseUrl(deviceInfo) + "cgi-bin/get_my_mac.cgi";
            final AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

            try {
                URL url = new URL(macUrl);
                // For HTTPS URLs the shared default client is set up through SslUtils before the
                // request; a malformed URL is only logged and the request is still attempted.
                if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                    SslUtils.configure(client, url);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            client.executeString(new AsyncHttpGet(macUrl), new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception exception, AsyncHttpResponse response, String body) {
                    handleResponse(exception, response, body);
                }

                public void handleResponse(Exception exception, AsyncHttpResponse response, String body) {
                    // On a transport error the cached MAC is reported instead, so the caller still
                    // proceeds.
                    if (exception != null) {
                        callback.onResult(DeviceUtils.getMacAddress(context));
                        return;
                    }
                    // The raw body is both saved through DeviceUtils.saveMac and passed on as is.
                    DeviceUtils.saveMac(context, body);
                    callback.onResult(body);
                }
            });
        } else {
            callback.onResult(DeviceUtils.getMacAddress(context));
        }

    }

    /**
     * The callback orders the work: the OTA config is requested and the device report posted only
     * after the MAC lookup finishes, and the report rereads the MAC through
     * DeviceUtils.getMacAddress.
     */
    public static void fetchMacAndSendInfo(final Activity act, final Context appContext, final DeviceInfo deviceInfo, final String type) {
        fetchMacAddress(appContext, new MacAddressCallback() {
            @Override
            public void onResult(String mac) {
                fetchDeviceInfo(appContext, deviceInfo, type);
                uploadDeviceReport(appContext, deviceInfo);
            }
        }, deviceInfo);
    }

    private static boolean isPigeonWithDefaultMac(final Context appContext, final DeviceInfo deviceInfo) {
        // getMacOrDefault is given the placeholder as its default, and the device must also be a
        // PigeonDeviceInfo for this to be true.
        return "02:00:00:00:00:00".equals(DeviceUtils.getMacOrDefault(appContext, "02:00:00:00:00:00")) &&
                deviceInfo instanceof PigeonDeviceInfo;
    }

    /**
     * Builds a flat JSON report (schema_version 3, default locale, build manufacturer and model,
     * MAC, HDCP setting) and posts it to the device; a JSON or encoding error is logged and
     * nothing is sent.
     */
    private static void uploadDeviceReport(Context appContext, DeviceInfo deviceInfo) {
        try {
            final JSONObject deviceReportPayload = new JSONObject();
            deviceReportPayload.put("schema_version", 3);
            deviceReportPayload.put("language", Locale.getDefault().toString());
            deviceReportPayload.put("manufacturer", Build.MANUFACTURER);
            deviceReportPayload.put("model", Build.MODEL);
            deviceReportPayload.put("mac_address", DeviceUtils.getMacAddress(appContext));
            String hdcp = MiracastFragment.getHdcpSetting(appContext);
            // An empty stored HDCP setting is sent as "enable", so the field never goes out blank.
            if (hdcp.isEmpty()) hdcp = "enable";
            deviceReportPayload.put("hdcp", hdcp);

            final StringEntity stringEntity;
            try {
                stringEntity = new StringEntity(deviceReportPayload.toString());
                postDeviceInfo(stringEntity, MiteNorUrls.getDeviceBaseUrl(deviceInfo));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the entity's content as appInfo.json through HttpResponseDumper.upload on a pool
     * thread; the reply is only logged, IO errors are only printed, and callers receive no result.
     */
    private static void postDeviceInfo(final StringEntity entity, final String baseUrl) {
        new AsyncTask<String, Integer, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... baseUrl) {
                String response = null;
                try {
                    response = HttpResponseDumper.upload(entity.getContent(), "appInfo.json", baseUrl[0], "cgi-bin/upload.cgi");
                    LogUtil.logVerbose("dumpHttpResponse", "Response: " + response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
    }

    /**
     * When HostControlGateway has no instance the config request is skipped without notice, so no
     * standby image is fetched.
     */
    private static void fetchDeviceInfo(final Context appContext, final DeviceInfo deviceInfo, final String type) {
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            gateway.requestOtaConfig(new DeviceInfoResponseHandler(appContext, deviceInfo, type));
        }
    }

    /**
     * Load notice.
     *
     * @param context    the context
     * @param callback   schema update listener for the new notice
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void loadNotice(Context context, final FetchCallback callback, DeviceInfo deviceInfo, String type) {
        HttpRequestTask task = new HttpRequestTask();
        String url = MiteNorUrls.getUpgradeNoticeUrl(context, deviceInfo, type);
        // The token is appended only when the stored UGC token is non-empty and FeatureFlags is
        // enabled.
        if (!SessionStore.getUgcToken(context).isEmpty() && FeatureFlags.isEnabled()) {
            url += "&token=" + SessionStore.getUgcToken(context);
        }
        task.setCallback(new FetchCallback() {
            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onSuccess(String response) {
                // Only replies whose new_notice is 1 reach the caller; any other value or a
                // malformed reply triggers neither onSuccess nor onFailure.
                if (hasNewNotice(response)) {
                    callback.onSuccess(response);
                }
            }
        });
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Check whether the app is running the latest version.
     *
     * @param context    the context
     * @param callback   schema update listener for the new Android version
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void checkAppUpdate(final Context context, final FetchCallback callback, final DeviceInfo deviceInfo, String type) {
        HttpRequestTask task = new HttpRequestTask();
        String url = MiteNorUrls.getPageUrl(context, deviceInfo, type);
        task.setCallback(new FetchCallback() {
            @Override
            public void onSuccess(String response) {
                // The raw reply is cached under the update_app_json key before the version check,
                // so it is kept even when no update is offered.
                DeviceSupportChecker.writePreference(context, response, "com.teltetix.iezvu.schemautils.update_app_json", "");

                String saved = VersionUtils.getVersionName(context);
                String newest = getVersionFromJson(response);
                // Forwards only when the server's Android.version is newer than the installed
                // version name; if that field is missing, getVersionFromJson supplies an empty
                // string to the comparison.
                if (DeviceSupportChecker.isNewerVersion(newest, saved)) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Load DLNA support list.
     *
     * @param context    the context
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void loadDlnaSupportList(final Activity context, final DeviceInfo deviceInfo, String type) {
        HttpRequestTask task = new HttpRequestTask();
        String url = MiteNorUrls.getDlnaInfoUrl(context, deviceInfo, type);
        task.setCallback(new FetchCallback() {
            @Override
            public void onFailure() {
                LogUtil.logVerbose("AsyncDataForDLNA", "AsyncFailed");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // The object is built only to check that the reply parses; invalid JSON is
                    // logged and nothing is stored.
                    new JSONObject(response);
                    // Stored under the device's own "type" parameter, which may differ from the
                    // type argument used to build the URL.
                    DLNASupportListDialogFragment.putPreference(context, response, deviceInfo.getParameter("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Check the Aiur script version.
     *
     * @param context    the context
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void checkAiurVersion(Context context, DeviceInfo deviceInfo, String type) {
        HttpRequestTask task = new HttpRequestTask();
        // Final because showResult reads it to put the server URL into the notification.
        final String url = MiteNorUrls.getUpdateJsUrl(context, deviceInfo, type);

        task.setCallback(new FetchCallback() {
            @Override
            public void onFailure() {
                JavaScriptHelper jsh = new JavaScriptHelper();
                // On failure the version of the newest locally stored script is reported as not
                // updated.
                showResult(false, jsh.parseScriptVersion(jsh.selectNewestScript(context, null)));
            }

            @Override
            public void onSuccess(String response) {
                JavaScriptHelper jsh = new JavaScriptHelper();
                String downloaded = jsh.parseScriptVersion(response);
                String sdcard = jsh.parseScriptVersion(jsh.selectNewestScript(context, null));
                // Saves only when both versions parse and the downloaded one is newer; if either
                // parse yields null, nothing is saved and the local version is reported.
                if (downloaded != null && sdcard != null && DeviceSupportChecker.isNewerVersion(downloaded, sdcard)) {
                    LogUtil.logVerbose("SchemaAndAsyncDownloadUtils", "Save downloaded version: " + downloaded);
                    jsh.saveAiurScript(context, response);
                    showResult(true, downloaded);
                } else { // the downloaded version is not newer than the local one
                    LogUtil.logVerbose("SchemaAndAsyncDownloadUtils", "Has no update for Aiur");
                    showResult(false, sdcard);
                }
            }

            // Posts a notification of type NOTIFICATION_AIUR_DEVELOP_OPTION whose title depends on
            // whether an update happened and whose body carries that yes/no flag, the reported
            // version and the server URL.
            private void showResult(boolean updated, String newest) {
                String notificationTitle;
                if (updated) {
                    notificationTitle = "Aiur已更新版本";
                } else {
                    notificationTitle = "Aiur無需更新";
                }
                String content = new StringBuilder()
                        .append("是否更新:").append(updated ? "yes" : "no")
                        .append(" 目前版本:").append(newest)
                        .append(" 伺服器位址:").append(url)
                        .toString();

                LogEntry logEntry = new LogEntry(notificationTitle, content);
                NotificationHelper.show(context, logEntry, NotificationConfig.Type.NOTIFICATION_AIUR_DEVELOP_OPTION);
            }
        });
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Load Miracast support list.
     *
     * @param act        the context
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void loadMiracastSupportList(final Context act, DeviceInfo deviceInfo, String type) {
        HttpRequestTask task = new HttpRequestTask();
        String url = MiteNorUrls.getMiraUrl(act, deviceInfo, type);
        task.setCallback(new FetchCallback() {
            @Override
            public void onFailure() {
                LogUtil.logVerbose("AsyncDataForMiracast", "AsyncFailed");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // Once the reply parses, it is saved in a SharedPreferences file named
                    // MiracastFragment.TAG under the same key, and only then is the instruction
                    // image prefetched.
                    new JSONObject(response);
                    saveStringPref(act, response, MiracastFragment.TAG);
                    MiracastFragment.prefetchInstructionImage(act);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }


    /**
     * Returns an empty string when the reply is not JSON or lacks Android.version.
     */
    static String getVersionFromJson(String response) {
        return parseAndroidVersion(response);
    }

    private static boolean hasNewNotice(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // getInt throws when new_notice is absent or not numeric, which lands in the catch and
            // yields false.
            int newNotice = json.getInt("new_notice");
            if (newNotice == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String parseAndroidVersion(String jsonData) {
        String version = "";
        try {
            JSONObject root = new JSONObject(jsonData);
            JSONObject android = root.getJSONObject("Android");
            version = android.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Expects a reply shaped like {"Android":{"adver":1,"url":"..."}}; a reply without an
     * "Android" object throws before anything is deleted.
     */
    static void applyStandbyImage(final Context act, String response, String type) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject android = root.getJSONObject("Android");
            SharedPreferences sp = act.getSharedPreferences("adverImage", Context.MODE_PRIVATE);
            // Remove the old cached image.
            String s = sp.getString("com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + type, null);
            // The file recorded under standByImageResID_<type> is deleted before adver is checked,
            // so a reply whose adver is not 1 leaves no standby image file behind.
            if (s != null) {
                File oldFile = new File(s);
                if (oldFile.exists())
                    oldFile.delete();
            }
            // getInt throws when adver is missing, after the old file has already been deleted.
            if (android.getInt("adver") == 1) {
                URL imageUrl = parseImageUrl(android);
                if (imageUrl != null) {
                    // Cache the standby image.
                    downloadStandbyImage(act, imageUrl, type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when url is missing or not a valid URL; both cases are only logged.
     */
    private static URL parseImageUrl(JSONObject android) {
        URL result = null;
        try {
            String url = android.getString("url");
            try {
                result = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void downloadStandbyImage(Context act, URL imageUrl, String type) {
        // Skipped when ImageDownloadTask already has this URL cached; otherwise the task gets the
        // same adverImage preferences name and standByImageResID_<type> key that applyStandbyImage
        // reads the old path from.
        if (imageUrl != null && !ImageDownloadTask.isCached(imageUrl)) {
            new ImageDownloadTask(act, act.getPackageName() + ".standbyImage", "adverImage",
                    "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + type, imageUrl)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Load the Miracast support list when the network is available.
     *
     * @param context    the context.
     * @param deviceInfo the device info
     * @param type       the device type
     */
    public static void loadMiracastIfConnected(Context context, DeviceInfo deviceInfo, String type) {
        // With no network the list is simply not loaded and nothing reports it.
        if (NetworkUtil.isNetworkConnected(context)) {
            loadMiracastSupportList(context, deviceInfo, type);
        }
    }

    public static interface MacAddressCallback {
        void onResult(String mac);
    }

    /**
     * The key names both the preferences file and the entry within it; commit writes synchronously
     * on the calling thread.
     */
    private static void saveStringPref(Context context, String str, String key) {
        SharedPreferences mPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(key, str);
        ed.commit();
    }
}
