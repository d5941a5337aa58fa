/*
 * Turns an OTA config reply into a follow-up GET request. Each top-level key of the JSON reply is
 * URL-encoded and added as a query parameter to the URL from MiteNorUrls.getAdverUrl, and the
 * request runs on the AsyncTask thread pool. ConfigDownloadCallback receives that request's reply
 * and reads this handler's context and device info. For PigeonDeviceInfo devices a DongleAnalytics
 * record is uploaded before the request is built.
 */
package account;

import android.content.Context;
import android.os.AsyncTask;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import analytics.DongleAnalytics;

import device.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoResponseHandler implements HostControlGateway.OtaConfigListener {
    final Context context;
    final DeviceInfo deviceInfo;
    final String type;

    DeviceInfoResponseHandler(Context context, DeviceInfo deviceInfo, String type) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.type = type;
    }

    @Override
    public void onOtaConfigReceived(String response) {
        try {
            final HttpRequestTask task = new HttpRequestTask();

            String url = MiteNorUrls.getAdverUrl(context, deviceInfo, type);
            // A reply that is not a JSON object throws JSONException here, which is only logged,
            // so no request is sent.
            JSONObject deviceInfoResponse = new JSONObject(response);
            Iterator<?> i = deviceInfoResponse.keys();

            if (deviceInfo instanceof PigeonDeviceInfo) {
                String vendor = deviceInfoResponse.optString("vendor", "none");
                DongleAnalytics.uploadRecord(deviceInfo.getName(), deviceInfo.getParameter("deviceid"), deviceInfo.getParameter("srcvers"), vendor);
            }

            while (i.hasNext()) {
                String key = (String) i.next();
                String value = deviceInfoResponse.getString(key);
                if (value == null) continue;
                // Each pair is joined with "&", so it follows whatever query the base URL already
                // carries; values are encoded as UTF-8, so {"a":"x y"} adds "&a=x+y", while keys
                // go in unencoded.
                url += "&" + key + "=" + URLEncoder.encode(value, "utf-8");
            }
            task.setCallback(new ConfigDownloadCallback(this));
            //noinspection unchecked
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
