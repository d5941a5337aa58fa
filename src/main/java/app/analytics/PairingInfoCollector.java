/*
 * Gathers pairing details about one device into a map for analytics. The constructor starts from
 * an AnalyticsEvent's map and adds four device fields under fixed keys, and getPairingInfo hands
 * that map out.
 */
package app.analytics;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.analytics.AnalyticsEvent;

import app.util.DeviceUtils;

import java.util.Map;

public class PairingInfoCollector {
    private Map<String, Object> mPairingInfo;

    public PairingInfoCollector(Context context, DeviceInfo deviceInfo) {
        AnalyticsEvent event = AnalyticsEvent.create(context, deviceInfo, DeviceUtils.getAnalyticsSource(context));
        // With no event the map is never built, so getPairingInfo returns null.
        if (event == null) {
            return;
        }

        mPairingInfo = event.toMap();
        mPairingInfo.put("mac_address", deviceInfo.getParameter("deviceid"));
        mPairingInfo.put("firmware_version", deviceInfo.getParameter("srcvers"));
        mPairingInfo.put("ota_vendor", deviceInfo.getVendor());
        mPairingInfo.put("ssid_soft_ap", deviceInfo.getName());
    }

    public Map<String, Object> getPairingInfo() {
        return mPairingInfo;
    }
}
