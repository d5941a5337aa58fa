/*
 * Keeps DemoController's behavior and changes only the type it reports to the maker's server,
 * "&type=offline", in the same form as FixedServicesController's type parameters.
 */
package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * Offline mode's device ("MiteNorOffline"): the demo device's services without a network, so the
 * maker's server is told the offline type.
 */
public class OfflineDemoController extends DemoController {

  public OfflineDemoController(Activity activity) {
    super(activity);
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=offline";
  }
}
