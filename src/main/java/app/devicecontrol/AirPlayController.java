package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.SchemaUpdateUtils;

import app.service.ServiceBitmask;

import java.util.HashMap;

public class AirPlayController extends DeviceController {

  public AirPlayController(Activity activity) {
    super(activity);
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=airplay";
  }

  /**
   * Every AirPlay device gets the same key, the class name, so separate AirPlay devices cannot be
   * told apart by this key.
   */
  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    return deviceInfo.getClass().toString();
  }

  /**
   * Builds a new fixed map on each call. Keys are Service2 values and values are their string
   * keys, so adding a service twice keeps one entry.
   */
  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    AirPlayServiceMap airPlayServiceMap = new AirPlayServiceMap();
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_PHOTO);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_CAMERA);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_MUSIC);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_VIDEO);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_PREFERENCE);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_UPDATE);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_APPS);
    airPlayServiceMap.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);

    return airPlayServiceMap;
  }

  /**
   * Sends device info before the notice and update requests. Success is reported at once, without
   * waiting for those requests, and the primary request can still report failure later.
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

  private class AirPlayServiceMap extends HashMap {
    public void addService(ServiceBitmask.Service2 service2) {
      put(service2, service2.getKey());
    }
  }
}
