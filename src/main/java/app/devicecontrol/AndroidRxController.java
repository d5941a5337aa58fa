package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.SchemaUpdateUtils;

import app.service.ServiceBitmask;

import java.util.HashMap;

/**
 * An Android receiver: it shows pictures, media and web pages that the phone sends over its session.
 */
public class AndroidRxController extends DeviceController {

  public AndroidRxController(Activity activity) {
    super(activity);
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=androidrx";
  }

  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    return deviceInfo.getClass().toString();
  }

  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    ServiceMap services = new ServiceMap();
    services.addService(ServiceBitmask.Service2.SERVICE_PHOTO);
    services.addService(ServiceBitmask.Service2.SERVICE_CAMERA);
    services.addService(ServiceBitmask.Service2.SERVICE_MUSIC);
    services.addService(ServiceBitmask.Service2.SERVICE_VIDEO);
    services.addService(ServiceBitmask.Service2.SERVICE_WEB);
    services.addService(ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO);
    services.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
    services.addService(ServiceBitmask.Service2.SERVICE_PREFERENCE);
    services.addService(ServiceBitmask.Service2.SERVICE_UPDATE);
    services.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
    services.addService(ServiceBitmask.Service2.SERVICE_APPS);
    services.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);
    return services;
  }

  /**
   * As the AirPlay and DLNA controllers do: device info goes to the server, success at once.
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

  private class ServiceMap extends HashMap {
    public void addService(ServiceBitmask.Service2 service2) {
      put(service2, service2.getKey());
    }
  }
}
