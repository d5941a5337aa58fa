package listentry;

import android.app.Activity;

import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;

/**
 * A row that the hub puts into the device list beside the devices found.
 */
public interface DeviceListEntry {
    BaseDeviceItem createItem(Activity activity);
}
