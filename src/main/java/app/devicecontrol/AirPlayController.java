package app.devicecontrol;

import android.app.Activity;

import app.service.ServiceBitmask;

/**
 * AirPlay receivers: every one gets the same key, the class name, and the same fixed services.
 */
public class AirPlayController extends FixedServicesController {

  public AirPlayController(Activity activity) {
    super(activity, "airplay",
        ServiceBitmask.Service2.SERVICE_PHOTO,
        ServiceBitmask.Service2.SERVICE_CAMERA,
        ServiceBitmask.Service2.SERVICE_MUSIC,
        ServiceBitmask.Service2.SERVICE_VIDEO,
        ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO,
        ServiceBitmask.Service2.SERVICE_COMMENT,
        ServiceBitmask.Service2.SERVICE_PREFERENCE,
        ServiceBitmask.Service2.SERVICE_UPDATE,
        ServiceBitmask.Service2.SERVICE_SHOPPING,
        ServiceBitmask.Service2.SERVICE_APPS,
        ServiceBitmask.Service2.SERVICE_BOOKMARK);
  }
}
