/*
 * Decides which typed device items stay listed by combining per-protocol feature flags with model,
 * name and family checks, and rejects() in the base class inverts accepts(). Items that are not
 * TypedDeviceItem pass untouched. For typed items each failing test returns early, so the family,
 * vendor and service checks run only for PigeonDeviceInfo devices that already support remote
 * control.
 */
package devicefilter;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;
import com.teltetix.iezvu.devicelist.item.TypedDeviceItem;

import device.DeviceSupportChecker;
import app.config.FeatureFlags;
import app.service.ServiceBitmask;
import app.util.DeviceUtils;

public class CapabilityFilter extends DeviceItemFilter {
    /**
     * Matches only an AirPlayDeviceInfo whose "rmodel" parameter is exactly "EZAir1,1";
     * contentEquals is case-sensitive, so "ezair1,1" is not matched, and a missing parameter gives
     * false.
     */
    private boolean isEzAirModel(DeviceInfo deviceInfo) {
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            AirPlayDeviceInfo info = (AirPlayDeviceInfo) deviceInfo;
            String model = info.getParameter("rmodel");
            if (model != null && model.contentEquals("EZAir1,1")) {
                return true;
            }
        }
        return false;
    }

    private boolean isSupportedFamily(DeviceInfo deviceInfo) {

        // A missing "family" parameter is tolerated only when FeatureFlags.isMitenorProduct() is
        // true; otherwise the family must equal FeatureFlags.getFamily() exactly, since compareTo
        // is case-sensitive.
        String family = deviceInfo.getParameter("family");
        String vendor = deviceInfo.getVendor();

        // Family does not match specified "family" or "vendor" setting.
        if (family == null) {
            if (!FeatureFlags.isMitenorProduct()) {
                return false;
            }
        } else if (family.compareTo(FeatureFlags.getFamily()) != 0) {
            return false;
        }
        // A configured vendor wins, compared case-insensitively; with none configured, the mitenor
        // product still requires vendor "mitenor". A null vendor throws here.
        if (!FeatureFlags.getVendor().isEmpty()) {
            if (vendor.compareToIgnoreCase(FeatureFlags.getVendor()) != 0) {
                return false;
            }
        } else if (FeatureFlags.isMitenorProduct() && vendor.compareToIgnoreCase("mitenor") != 0) {
            return false;
        }

        // Once family and vendor pass, either the 0x200000 bit in the service bitmask or
        // DeviceSupportChecker approval is enough; for example a bitmask of 0x200001 masks to
        // 0x200000 and returns true without consulting the checker.
        int primaryService = ServiceBitmask.getServiceBitmask(deviceInfo);

        if ((primaryService & 0x200000) == 0x200000) {
            return true;
        }

        if (DeviceSupportChecker.isSupported(deviceInfo)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean accepts(Context context, BaseDeviceItem device) {
        if (device instanceof TypedDeviceItem) {
            // The cast assumes every TypedDeviceItem wraps a DeviceInfo; any other device object
            // would throw ClassCastException here.
            DeviceInfo deviceInfo = (DeviceInfo) device.getDevice();
            if (isEzAirModel(deviceInfo)) {
                return false;
            }
            if (deviceInfo instanceof AndroidRxInfo && !FeatureFlags.isAndroidRxEnabled()) {
                return false;
            }
            if (deviceInfo instanceof DlnaDeviceInfo && !FeatureFlags.isDlnaEnabled()) {
                return false;
            }
            if (deviceInfo instanceof AirPlayDeviceInfo && !FeatureFlags.isAirplayEnabled()) {
                return false;
            }
            if (deviceInfo instanceof GoogleCastDeviceInfo && !FeatureFlags.isGoogleCastEnabled()) {
                return false;
            }

            if (deviceInfo instanceof AndroidRxInfo) {
                // AndroidRxInfo devices whose name contains the string resource
                // "com.teltetix.iezvu.schema.schema_uuid", read through DeviceUtils, are dropped.
                String uuid = DeviceUtils.getString(context, "com.teltetix.iezvu.schema.schema_uuid");
                if (deviceInfo.getName().contains(uuid)) {
                    return false;
                }
            }
            if (deviceInfo instanceof PigeonDeviceInfo) {
                //non remote control supported device should be filtered.
                if (!deviceInfo.supportsRemoteControl()) {
                    return false;
                }
                if (!isSupportedFamily(deviceInfo)) {
                    return false;
                }
            }
        }
        return true;
    }
}
