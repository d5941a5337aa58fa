/*
 * Base for device controllers. It holds a listener taken from the activity, fetches notice and
 * update information for a device, and relays the outcomes to that listener. Subclasses supply the
 * type parameter sent with those fetches, a device key, the service map, connect behaviour and
 * session state.
 */
package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;

import account.SchemaUpdateUtils;

import device.HttpRequestTask;

import java.util.HashMap;

public abstract class DeviceController {
  /**
   * Null when the activity does not implement ControllerListener; every notify method then does
   * nothing.
   */
  private ControllerListener listener;

  /**
   * Only Google Cast and Pigeon devices count as castable; AndroidRx, null and every other type
   * give false.
   */
  public static boolean isCastable(DeviceInfo deviceInfo) {
    if (deviceInfo instanceof GoogleCastDeviceInfo) {
      return true;
    }
    if (deviceInfo instanceof AndroidRxInfo) {
      return false;
    }
    if (deviceInfo instanceof PigeonDeviceInfo) {
      return true;
    }
    return false;
  }

  public DeviceController(Activity activity) {
    if(activity instanceof ControllerListener) {
      listener = (ControllerListener) activity;
    }
  }

  public abstract String getTypeParam(DeviceInfo deviceInfo);

  public abstract String getDeviceKey(DeviceInfo deviceInfo);

  public abstract HashMap getServices(DeviceInfo deviceInfo);

  public abstract void connect(Activity activity, DeviceInfo deviceInfo);

  public abstract boolean isSessionActive();

  /**
   * A notice that loads successfully is handed to the listener's onFailure; a failed fetch is
   * ignored.
   */
  public void startPrimary(Activity activity, DeviceInfo deviceInfo) {
    SchemaUpdateUtils.loadNotice(activity, new HttpRequestTask.FetchCallback() {
      @Override
      public void onFailure() {}

      @Override
      public void onSuccess(String message) {
        notifyFailure(message);
      }
    }, deviceInfo, getTypeParam(deviceInfo));
  }

  /**
   * Update-check results reach the listener through onMessage; failures are ignored.
   */
  public void startSecondary(Activity activity, DeviceInfo deviceInfo) {
    SchemaUpdateUtils.checkAppUpdate(activity, new HttpRequestTask.FetchCallback() {
      @Override
      public void onFailure() {}

      @Override
      public void onSuccess(String message) {
        notifyMessage(message);
      }
    }, deviceInfo, getTypeParam(deviceInfo));
  }

  protected void notifyFailure(String message) {
    if (listener != null) {
      listener.onFailure(message);
    }
  }

  protected void notifySuccess() {
    if (listener != null) {
      listener.onSuccess();
    }
  }

  protected void notifyMessage(String message) {
    if (listener != null) {
      listener.onMessage(message);
    }
  }

  /**
   * Does nothing here; MiracastController overrides it to close its gateway.
   */
  public void release() {

  }

  /**
   * Replaces the listener only when the new activity implements ControllerListener; otherwise the
   * previous listener is kept.
   */
  public void attach(Activity activity) {
    if(activity instanceof ControllerListener) {
      listener = (ControllerListener) activity;
    }
  }

  public interface ControllerListener {
    public void onSuccess();
    public void onFailure(String message);
    public void onMessage(String message);
  }
}
