/*
 * Callback pair that device list sources call as devices appear and disappear.
 */
package app.devicelist;

import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;

/**
 * Told of the device list's items as they are found and lost.
 */
public interface DeviceItemListener {
    void onItemAdded(BaseDeviceItem item);

    void onItemRemoved(BaseDeviceItem item);
}
