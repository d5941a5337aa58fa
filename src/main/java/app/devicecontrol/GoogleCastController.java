/*
 * Defines the Cast receiver family. It tells the maker's server the type "googlecast" and offers
 * the fixed services listed here, which are AndroidRxController's without SERVICE_WEB.
 */
package app.devicecontrol;

import android.app.Activity;

import app.service.ServiceBitmask;

/**
 * A Google Cast receiver: it plays pictures and media that the phone casts.
 */
public class GoogleCastController extends FixedServicesController {

  public GoogleCastController(Activity activity) {
    // Adding a service here is all it takes for getServices to offer it for every device of this
    // family.
    super(activity, "googlecast",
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
