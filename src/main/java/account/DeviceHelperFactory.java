/*
 * Picks the device helper from the prefer-device feature flag: a PreferDeviceHelper when it is on,
 * otherwise a LastConnectDeviceHelper, each built with the given context.
 */
package account;

import android.content.Context;

import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.LastConnectDeviceHelper;
import com.teltetix.iezvu.helper.PreferDeviceHelper;

import app.config.FeatureFlags;

public abstract class DeviceHelperFactory {
  public static DeviceHelper createDeviceHelper(Context context) {
    DeviceHelper ret = null;
    if (FeatureFlags.isPreferDeviceMode()) {
      ret = new PreferDeviceHelper(context);
    } else if (!FeatureFlags.isPreferDeviceMode()) {
      ret = new LastConnectDeviceHelper(context);
    }
    return ret;
  }
}
