package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.SchemaUpdateUtils;

import app.service.ServiceBitmask;

import java.util.HashMap;

public class DlnaController extends DeviceController {

  public DlnaController(Activity activity) {
    super(activity);
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=dlna";
  }

  /**
   * All DLNA devices share one key, the class name.
   */
  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    return deviceInfo.getClass().toString();
  }

  /**
   * Builds a fresh map each call; DLNA offers no photo or camera service.
   */
  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    DlnaServiceMap dlnaServiceMap = new DlnaServiceMap();
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_MUSIC);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_VIDEO);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_UPDATE);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_PREFERENCE);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_APPS);
    dlnaServiceMap.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);

    return dlnaServiceMap;
  }

  /**
   * Reports success at once, before the asynchronous primary and secondary requests finish.
   */
  @Override
  public void connect(Activity activity, DeviceInfo deviceInfo) {
    SchemaUpdateUtils.fetchMacAndSendInfo(activity, activity, deviceInfo, getTypeParam(deviceInfo));
    startPrimary(activity, deviceInfo);
    startSecondary(activity, deviceInfo);
    notifySuccess();
  }

  @Override
  public boolean isSessionActive() {
    return false;
  }

  private class DlnaServiceMap extends HashMap {
    public void addService(ServiceBitmask.Service2 service2) {
      put(service2, service2.getKey());
    }
  }
}
