/*
 * Analytics event named web_video that records the given URL through UrlEvent, with the same two
 * constructor forms as the other events, one taking app id and version explicitly.
 */
package app.analytics.events;

import android.content.Context;

import com.teltetix.analytics.AnalyticsListener;
import com.teltetix.androidkit.mitenor.DeviceInfo;

public class WebVideoEvent extends UrlEvent {

    public WebVideoEvent(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo, String url) {
        super(listener, context, appId, appVersion, deviceInfo, "web_video", "2014-10-24", url);
    }

    public WebVideoEvent(AnalyticsListener listener, Context context, DeviceInfo deviceInfo, String url) {
        super(listener, context, deviceInfo, "web_video", "2014-10-24", url);
    }

}
