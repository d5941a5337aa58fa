package devicefilter;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;

public abstract  class DeviceItemFilter {
    /**
     * Check if this filter accept given device item
     */
    protected abstract boolean accepts(Context context, BaseDeviceItem device);

    /**
     * Check if this filter rejected given device item
     */
    public boolean rejects(Context context, BaseDeviceItem device) {
        // Derived from accepts, so subclasses define only the accept rule; rejects is always its
        // exact negation.
        return !accepts(context, device);
    }
}
