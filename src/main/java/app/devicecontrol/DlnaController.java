package app.devicecontrol;

import android.app.Activity;

import app.service.ServiceBitmask;

/**
 * DLNA renderers: all share one key, the class name; DLNA offers no photo or camera service.
 */
public class DlnaController extends FixedServicesController {

  public DlnaController(Activity activity) {
    super(activity, "dlna",
        ServiceBitmask.Service2.SERVICE_MUSIC,
        ServiceBitmask.Service2.SERVICE_VIDEO,
        ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO,
        ServiceBitmask.Service2.SERVICE_COMMENT,
        ServiceBitmask.Service2.SERVICE_UPDATE,
        ServiceBitmask.Service2.SERVICE_PREFERENCE,
        ServiceBitmask.Service2.SERVICE_SHOPPING,
        ServiceBitmask.Service2.SERVICE_APPS,
        ServiceBitmask.Service2.SERVICE_BOOKMARK);
  }
}
