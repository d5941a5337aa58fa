/*
 * Gives a device family its type and fixed service list once, in the constructor, and answers the
 * DeviceController questions from them. connect sends the device info, starts both parts and
 * reports success, in that order, without waiting for any of them.
 */
package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.SchemaUpdateUtils;

import app.service.ServiceBitmask;

import java.util.HashMap;

/**
 * A device family with a fixed set of services, which the maker's server is told under its type.
 * Device info goes to the server first, and success is reported at once, before the notice and
 * update requests finish (the notice can still report a failure later).
 */
public abstract class FixedServicesController extends DeviceController {
  private final String type;
  private final ServiceBitmask.Service2[] services;

  public FixedServicesController(Activity activity, String type, ServiceBitmask.Service2... services) {
    super(activity);
    this.type = type;
    this.services = services;
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=" + type;
  }

  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    // The key is the DeviceInfo's class name, so all devices of one class share it.
    return deviceInfo.getClass().toString();
  }

  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    // Each service maps to its own key, the same shape that HostControlGateway builds from a
    // description.
    HashMap map = new HashMap();
    for (ServiceBitmask.Service2 service : services) {
      map.put(service, service.getKey());
    }
    return map;
  }

  @Override
  public void connect(Activity activity, DeviceInfo deviceInfo) {
    SchemaUpdateUtils.fetchMacAndSendInfo(activity, activity, deviceInfo, getTypeParam(deviceInfo));
    startPrimary(activity, deviceInfo);
    startSecondary(activity, deviceInfo);
    notifySuccess();
  }

  @Override
  public boolean isSessionActive() {
    // These families never report a live session.
    return false;
  }
}
