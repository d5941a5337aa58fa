/*
 * Defines the analytics event named local_video, a TimedEvent whose two constructors differ only
 * in whether the app id and app version are passed in explicitly.
 */
package app.analytics.events;

import android.content.Context;

import com.teltetix.analytics.AnalyticsListener;
import com.teltetix.androidkit.mitenor.DeviceInfo;

public class LocalVideoEvent extends TimedEvent {

    public LocalVideoEvent(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo) {
        super(listener, context, appId, appVersion, deviceInfo, "local_video", "2014-10-24");
    }

    public LocalVideoEvent(AnalyticsListener listener, Context context, DeviceInfo deviceInfo) {
        super(listener, context, deviceInfo, "local_video", "2014-10-24");
    }

}
