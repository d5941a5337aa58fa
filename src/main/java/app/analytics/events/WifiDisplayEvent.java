/*
 * Analytics event named wifi_display built directly on AnalyticsResult, so unlike the media events
 * it has no duration, result, title or URL fields; its constructors differ only in passing app id
 * and version.
 */
package app.analytics.events;

import android.content.Context;

import com.teltetix.analytics.AnalyticsListener;
import com.teltetix.analytics.AnalyticsResult;
import com.teltetix.androidkit.mitenor.DeviceInfo;

public class WifiDisplayEvent extends AnalyticsResult {

    public WifiDisplayEvent(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo) {
        super(listener, context, appId, appVersion, deviceInfo, "wifi_display", "2014-10-24");
    }

    public WifiDisplayEvent(AnalyticsListener listener, Context context, DeviceInfo deviceInfo) {
        super(listener, context, deviceInfo, "wifi_display", "2014-10-24");
    }

}
