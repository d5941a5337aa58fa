/*
 * Relays the SDK's shared device finder to a device list. start registers and searches, each found
 * or lost device is wrapped and passed on, and stop unregisters and halts the finder.
 */
package app.devicelist;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.iezvu.devicelist.DeviceItemCollector;
import com.teltetix.iezvu.devicelist.item.TypedDeviceItem;

/**
 * The devices on the phone's network, as the SDK's DeviceFinder finds them.
 */
public class WifiScanSource implements DeviceItemCollector.Source, DeviceFinder.Listener {
    private final DeviceFinder finder = MiteNorSdk.getSharedSdk().getDeviceFinder();
    private DeviceItemListener listener;

    @Override
    public void start(DeviceItemListener listener) {
        // Set before the finder is started, because its callbacks use it at once.
        this.listener = listener;
        finder.addListener(this);
        finder.search();
    }

    @Override
    public void stop() {
        finder.removeListener(this);
        finder.stop();
    }

    @Override
    public void onDeviceAdded(DeviceFinder finder, DeviceInfo deviceInfo) {
        listener.onItemAdded(new TypedDeviceItem(deviceInfo));
    }

    @Override
    public void onDeviceRemoved(DeviceFinder finder, DeviceInfo deviceInfo) {
        // A removal brings a new wrapper, so the list must match it by content rather than by
        // identity.
        listener.onItemRemoved(new TypedDeviceItem(deviceInfo));
    }
}
