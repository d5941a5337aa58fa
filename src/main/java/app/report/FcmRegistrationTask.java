/*
 * Builds a device registration record around the FCM registration id and posts it to the
 * notification path of the API base URL through the JsonSender flow. The caller must call
 * setContext before executing the task, because the body, the URI and the debug log entries all
 * read that context. The background step takes the URI and body from this class and sends them,
 * and the first response line reaches onPostExecute.
 */
package app.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.support.NotificationConfig;

import com.teltetix.iezvu.cloudmessage.FcmUtility;

import account.DebugHistory;

import account.MiteNorUrls;

import app.util.DeviceUtils;

import app.util.LogUtil;

import logging.LogEntry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmRegistrationTask extends JsonSender {
    /**
     * Null until setContext runs; without it, getRequestBody fails when it calls getPackageName.
     */
    private Context context = null;

    @Override // app.report.JsonSender
    protected Context getContext() {
        return this.context;
    }

    @Override // app.report.JsonSender
    protected String getEndpointName() {
        return "FcmToken";
    }

    @Override // app.report.JsonSender
    protected JSONObject getRequestBody() {
        try {
            JSONObject json = new JSONObject();
            json.put("regid", FcmUtility.getRegistrationId(this.context));
            json.put("regid_type", "fcm");
            json.put("time_zone", TimeZone.getDefault().getID());
            json.put("country", Locale.getDefault().getCountry());
            json.put("app_os_type", "android");
            json.put("app_os_version", Build.VERSION.RELEASE);
            json.put("app_id", this.context.getPackageName());
            json.put("device_id", DeviceUtils.getDeviceId(this.context));
            // A missing package entry drops only app_version; the other fields are still sent.
            try {
                json.put("app_version", this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DebugHistory.recordAndNotify(getContext(), new LogEntry(getEndpointName(), "json : " + json.toString()), NotificationConfig.NotificationOption.NOTIFICATION_TOKEN_INFO);
            return json;
        } catch (JSONException e) {
            DebugHistory.recordAndNotify(getContext(), new LogEntry(getEndpointName(), "JSONException" + e.toString()), NotificationConfig.NotificationOption.NOTIFICATION_TOKEN_INFO);
            e.printStackTrace();
            return null;
        }
    }

    @Override // app.report.JsonSender
    protected URI getUri() {
        try {
            return new URI(MiteNorUrls.getApiBaseUrl(getContext()) + "/v1/notification");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Object result) {
        // result is the first response line, or null when sending failed, which the concatenation
        // prints as the text null.
        LogUtil.logVerbose("FcmToken", result + "");
        super.onPostExecute(result);
    }
}
