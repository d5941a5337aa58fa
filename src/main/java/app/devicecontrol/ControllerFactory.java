/*
 * Picks the DeviceController subclass that matches the runtime class of a device description. A
 * null description or any unlisted class yields null, so callers must handle null.
 */
package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

public abstract class ControllerFactory {
  /**
   * Checks run in order and the first matching instanceof wins. For example, a DemoDeviceInfo
   * named "MiteNorOffline" yields OfflineDemoController, and any other demo name yields
   * DemoController.
   */
  public static DeviceController create(Activity activity, DeviceInfo deviceInfo) {

    if (deviceInfo instanceof AndroidRxInfo) {
      return new AndroidRxController(activity);
    } else if (deviceInfo instanceof PigeonDeviceInfo) {
      return new MiracastController(activity);
    } else if (deviceInfo instanceof AirPlayDeviceInfo) {
      return new AirPlayController(activity);
    } else if (deviceInfo instanceof DemoDeviceInfo) {
      // A demo device named "MiteNorOffline" gets the offline controller; a null name would throw
      // here.
      if(deviceInfo.getName().equals("MiteNorOffline")) {
        return new OfflineDemoController(activity);
      } else {
        return new DemoController(activity);
      }
    } else if (deviceInfo instanceof GoogleCastDeviceInfo) {
      return new GoogleCastController(activity);
    } else if (deviceInfo instanceof DlnaDeviceInfo) {
      return new DlnaController(activity);
    }

    return null;
  }
}
