/*
 * Controller for demo devices, with a fixed service list chosen by app edition. The constructor
 * builds a map from each Service2 to its key string. In the note edition it then drops entries
 * whose key is absent from the stored service state. connect starts the two schema fetches and
 * reports success without waiting for them, and no session is ever reported active.
 */
package app.devicecontrol;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import app.service.ServiceBitmask;

import app.config.FeatureFlags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoController extends DeviceController {

  /**
   * Built once per controller and returned as-is by getServices for every device, so any change a
   * caller makes to the returned map persists.
   */
  private DemoServiceMap services;

  public DemoController(Activity activity) {
    super(activity);
    services = new DemoServiceMap();
    if (!FeatureFlags.isNoteEdition()) {
      services.addService(ServiceBitmask.Service2.SERVICE_PHOTO);
      services.addService(ServiceBitmask.Service2.SERVICE_CAMERA);
      services.addService(ServiceBitmask.Service2.SERVICE_MUSIC);
      services.addService(ServiceBitmask.Service2.SERVICE_VIDEO);
      services.addService(ServiceBitmask.Service2.SERVICE_AIR_SETUP);
      services.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
      services.addService(ServiceBitmask.Service2.SERVICE_UPDATE);
      services.addService(ServiceBitmask.Service2.SERVICE_RADIO);
      services.addService(ServiceBitmask.Service2.SERVICE_NOTIFICATION_NEWS);
      services.addService(ServiceBitmask.Service2.SERVICE_HELP);
      services.addService(ServiceBitmask.Service2.SERVICE_PREFERENCE);
      services.addService(ServiceBitmask.Service2.SERVICE_SOCIAL);
      services.addService(ServiceBitmask.Service2.SERVICE_EZCHANNEL);
      services.addService(ServiceBitmask.Service2.SERVICE_APPS);
      services.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
      services.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);
    } else {
      services.addService(ServiceBitmask.Service2.SERVICE_EZNOTE);
      services.addService(ServiceBitmask.Service2.SERVICE_EZKEEP);
      services.addService(ServiceBitmask.Service2.SERVICE_PHOTO);
      services.addService(ServiceBitmask.Service2.SERVICE_CAMERA);
      services.addService(ServiceBitmask.Service2.SERVICE_AIR_SETUP);
      services.addService(ServiceBitmask.Service2.SERVICE_PREFERENCE);
      services.addService(ServiceBitmask.Service2.SERVICE_WEB);
      services.addService(ServiceBitmask.Service2.SERVICE_COMMENT);
      services.addService(ServiceBitmask.Service2.SERVICE_SHOPPING);
      services.addService(ServiceBitmask.Service2.SERVICE_BOOKMARK);
      // Only the note edition filters; the other edition's list is used unfiltered.
      loadServiceFilter(activity);
    }
  }

  /**
   * An empty stored state keeps every service. Otherwise each entry whose key string is not a
   * top-level name in the state JSON is removed through the iterator, which avoids a
   * ConcurrentModificationException. E.g. if the state names only the PHOTO and CAMERA keys, just
   * those two entries remain. A parse error is thrown before any removal, so the full list stays.
   */
  private void loadServiceFilter(Activity activity) {
    String serviceState = ServiceBitmask.getServiceState(activity);
    if (!serviceState.isEmpty()) {
      try {
        JSONObject state = new JSONObject(serviceState);
        Iterator iterator = services.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          if(!state.has((String) entry.getValue())) {
            iterator.remove();
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public String getTypeParam(DeviceInfo deviceInfo) {
    return "&type=demo";
  }

  @Override
  public String getDeviceKey(DeviceInfo deviceInfo) {
    // Class.toString gives "class " plus the fully qualified name, so every demo device shares one
    // key.
    return deviceInfo.getClass().toString();
  }

  @Override
  public HashMap getServices(DeviceInfo deviceInfo) {
    return services;
  }

  @Override
  public void connect(Activity activity, DeviceInfo deviceInfo) {
    startPrimary(activity, deviceInfo);
    startSecondary(activity, deviceInfo);
    // Called right after both fetches are started rather than from their callbacks, so success is
    // reported before either fetch returns.
    notifySuccess();
  }

  @Override
  public boolean isSessionActive() {
    return false;
  }

  /**
   * Raw HashMap keyed by Service2, with the service's key string as the value. loadServiceFilter
   * matches against those values.
   */
  private class DemoServiceMap extends HashMap {
    public void addService(ServiceBitmask.Service2 service2) {
      put(service2, service2.getKey());
    }
  }
}
