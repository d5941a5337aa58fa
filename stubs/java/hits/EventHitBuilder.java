package hits;

import android.util.Log;

/**
 * Stand-in for the analytics library's event hit: send() writes it to the log.
 */
public class EventHitBuilder {
    private final StringBuilder hit = new StringBuilder("event");

    private EventHitBuilder add(String name, Object value) {
        hit.append(' ').append(name).append('=').append(value);
        return this;
    }

    public EventHitBuilder setCategory(String category) {
        return add("category", category);
    }

    public EventHitBuilder setAction(String action) {
        return add("action", action);
    }

    public EventHitBuilder setLabel(String label) {
        return add("label", label);
    }

    public EventHitBuilder setDongleSsid(String ssid) {
        return add("dongle_ssid", ssid);
    }

    public EventHitBuilder setDongleHwType(String type) {
        return add("dongle_hw_type", type);
    }

    public EventHitBuilder setPcSsid(String ssid) {
        return add("pc_ssid", ssid);
    }

    public EventHitBuilder setCustomDimension(int index, String value) {
        return add("cd" + index, value);
    }

    public void send() {
        Log.i("Analytics", hit.toString());
    }
}
