/*
 * Base analytics result that adds a duration, a raw and a normalized result, and a title to an
 * event, while subclasses fix the event name and version string. Each setter returns this so calls
 * chain, e.g. event.setDuration(1500).setTitle(name).
 */
package app.analytics.events;

import android.content.Context;

import com.teltetix.analytics.AnalyticsListener;
import com.teltetix.analytics.AnalyticsResult;
import com.teltetix.androidkit.mitenor.DeviceInfo;

public class TimedEvent extends AnalyticsResult {
    private long duration;
    /**
     * Result and title start as empty strings and the normalized result as 0, so an unset field is
     * sent as empty rather than null.
     */
    private String result = "";
    private int normalized_result;
    private String title = "";

    public TimedEvent(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo, String eventName, String version) {
        super(listener, context, appId, appVersion, deviceInfo, eventName, version);
    }

    public TimedEvent setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public TimedEvent setResult(String result, int normalizedResult) {
        this.result = result;
        this.normalized_result = normalizedResult;
        return this;
    }

    public TimedEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public TimedEvent(AnalyticsListener listener, Context context, DeviceInfo deviceInfo, String eventName, String version) {
        super(listener, context, deviceInfo, eventName, version);
    }

}
