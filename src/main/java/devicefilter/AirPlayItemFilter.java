/*
 * Rejects device items whose wrapped device is an AirPlayDeviceInfo and accepts every other item,
 * including items whose device object is not a DeviceInfo at all.
 */
package devicefilter;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;

public class AirPlayItemFilter extends DeviceItemFilter {
    @Override
    protected boolean accepts(Context context, BaseDeviceItem device) {
        final Object di = device.getDevice();
        if (di instanceof DeviceInfo) {
            DeviceInfo info = (DeviceInfo) di;
            if (info instanceof AirPlayDeviceInfo) {
                return false;
            }
        }
        return true;
    }
}
