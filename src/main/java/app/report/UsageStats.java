/*
 * Keeps per-service usage totals as JSON objects stored in preferences, one object for accumulated
 * time and one for use counts, each keyed by service name. Both methods read the stored text,
 * treat an empty value as an empty object, update one entry and write the whole object back.
 */
package app.report;

import android.content.Context;

import device.DeviceSupportChecker;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageStats implements com.teltetix.androidrx.app.ServiceUsage.Recorder {
    private static final String PREF_KEY_SERVICE_USED_COUNT_JSON = "teltetix,iezvu.serviceUsedCountKey";
    private static final String PREF_KEY_SERVICE_USED_TIME_JSON = "teltetix,iezvu.serviceUsedTimeKey";

    public static final void addUsageTime(Context context, String prefName, String service, Long duration) {
        String stored = DeviceSupportChecker.readPreference(context, PREF_KEY_SERVICE_USED_TIME_JSON, prefName);
        try {
            JSONObject json = new JSONObject(!stored.isEmpty() ? stored : "{}");
            try {
                // A missing entry makes getLong throw, so the given duration becomes the first
                // total; with 30 stored and 20 added, the entry becomes 50.
                duration = Long.valueOf(json.getLong(service) + duration.longValue());
            } catch (JSONException ignored) {
            }
            json.put(service, duration);
            DeviceSupportChecker.writePreference(context, json.toString(), PREF_KEY_SERVICE_USED_TIME_JSON, prefName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final void incrementUsageCount(Context context, String prefName, String service) {
        String stored = DeviceSupportChecker.readPreference(context, PREF_KEY_SERVICE_USED_COUNT_JSON, prefName);
        try {
            JSONObject json = new JSONObject(!stored.isEmpty() ? stored : "{}");
            int i = 0;
            try {
                // A missing entry leaves i at 0, so the first call stores 1; a stored 2 becomes 3.
                i = json.getInt(service);
            } catch (JSONException ignored) {
            }
            json.put(service, i + 1);
            DeviceSupportChecker.writePreference(context, json.toString(), PREF_KEY_SERVICE_USED_COUNT_JSON, prefName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
