/*
 * Builds this phone's self-description as a JSON object from Build fields and the app's device id,
 * and checks a received description against a minimum Android level. Both methods use the same
 * "sdk" key.
 */
package device;

import android.os.Build;

import com.teltetix.iezvu.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtils;

/**
 * This phone as a receiver: what its search answer tells of it (the parameters that the app's
 * devices announce: vendor, model, version and device id), and whether it can play what it is sent.
 */
public abstract class RxDeviceHelper {

    public static JSONObject getDeviceInfo() {
        try {
            return new JSONObject().put("vendor", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("srcvers", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("deviceid", DeviceUtils.getDeviceId(Application.getAppContext()));
        } catch (JSONException e) {
            // org.json's put throws only for a null key or a non-finite number, so the checked
            // exception is rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The receiver plays video on a texture view, which Android has from version 4.0.
     */
    public static boolean isSupported(JSONObject deviceInfo) {
        // optInt gives 0 when "sdk" is missing, so such a description counts as unsupported.
        return deviceInfo.optInt("sdk") >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
