/*
 * Defines the Android receiver family. The type it sends to the maker's server is "androidrx", and
 * its services are the fixed list passed up, which includes the web service.
 */
package app.devicecontrol;

import android.app.Activity;

import app.service.ServiceBitmask;

/**
 * An Android receiver: it shows pictures, media and web pages that the phone sends over its session.
 */
public class AndroidRxController extends FixedServicesController {

  public AndroidRxController(Activity activity) {
    // This list differs from GoogleCastController's only by SERVICE_WEB. Order doesn't matter,
    // because the services end up as map keys.
    super(activity, "androidrx",
        ServiceBitmask.Service2.SERVICE_PHOTO,
        ServiceBitmask.Service2.SERVICE_CAMERA,
        ServiceBitmask.Service2.SERVICE_MUSIC,
        ServiceBitmask.Service2.SERVICE_VIDEO,
        ServiceBitmask.Service2.SERVICE_WEB,
        ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO,
        ServiceBitmask.Service2.SERVICE_COMMENT,
        ServiceBitmask.Service2.SERVICE_PREFERENCE,
        ServiceBitmask.Service2.SERVICE_UPDATE,
        ServiceBitmask.Service2.SERVICE_SHOPPING,
        ServiceBitmask.Service2.SERVICE_APPS,
        ServiceBitmask.Service2.SERVICE_BOOKMARK);
  }
}
