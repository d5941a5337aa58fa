/*
 * Sends a caller-supplied JSON log to the wire-log URL, adding OS, device model, app id and
 * version, MAC address and a USB streaming flag. The upload happens only when the key matches the
 * expected value and cross-border transfer is allowed. A JSON parse error is printed and the
 * upload is dropped.
 */
package app.util2;

import android.content.Context;
import android.os.Build;

import account.MiteNorUrls;

import common.CrossBorderConsent;
import app.util.AppExitHelper;
import app.util.DeviceUtils;
import app.util.LogUtil;
import app.util.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WireLogUploader {

  private static JSONObject buildUploadJson(Context context, String json) throws JSONException {
    // json must hold a JSON object, and the keys added below overwrite any fields of the same
    // name.
    JSONObject jsonObject = new JSONObject(json);
    jsonObject.put("os_type", "android");
    jsonObject.put("os_version", Build.VERSION.RELEASE);
    jsonObject.put("manufacturer", Build.MANUFACTURER);
    jsonObject.put("model", Build.MODEL);
    jsonObject.put("app_id", context.getPackageName());
    jsonObject.put("app_version", VersionUtils.getVersionName(context));
    jsonObject.put("app_mac_addr", DeviceUtils.getMacAddress(context));
    // usb_streaming is true for every streaming mode other than 1.
    jsonObject.put("usb_streaming", DeviceUtils.getStreamingMode(context) != 1);
    return jsonObject;
  }

  public static void uploadWireLog(Context context, String key, String json) {
    if (!"98811783".equals(key)) {
      return;
    }
    if (!CrossBorderConsent.isAllowed(context)) {
      LogUtil.logVerbose("UploadService", "cross-border transfer not consented; skip wire log upload");
      return;
    }
    try {
      JSONObject msg = buildUploadJson(context, json);
      LogUtil.logVerbose("UploadService", "filled msg " + msg);
      AppExitHelper.sendJson(MiteNorUrls.getWireLogUrl(context), msg.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
