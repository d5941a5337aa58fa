/*
 * Sends analytics events and screen views through a shared tracker, gated by cross-border consent.
 * setTracker stores the tracker that sendEvent and sendScreenView read. Every send path goes
 * through canTrack, and each event gets custom dimension 1 set to a label for the kind of device
 * currently connected. Tracker ids are compared against a fixed default id and the app's
 * configured id to decide which consent applies.
 */
package analytics;

import common.CrossBorderConsent;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import app.config.FeatureFlags;
import device.DeviceManager;
import hits.EventHitBuilder;
import tracking.AnalyticsTracker;
import trackers.DefaultTracker;

public abstract class GaTracker {

  /**
   * Shared by getTracker and setTracker, which both synchronize on the class. It is null until
   * setTracker runs, and while null sendEvent and sendScreenView do nothing.
   */
  private static AnalyticsTracker tracker = null;

  public static synchronized AnalyticsTracker getTracker() {
    return tracker;
  }

  /**
   * Asks DeviceManager for the current device and maps its class to a label, e.g. a
   * PigeonDeviceInfo gives "MiteNor". A null device or any unlisted class falls through every
   * instanceof test and gives "Unknown".
   */
  private static String deviceTypeName() {
    DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
    if (deviceInfo instanceof PigeonDeviceInfo) {
      return "MiteNor";
    } else if (deviceInfo instanceof AndroidRxInfo) {
      return "EZScreen";
    } else if (deviceInfo instanceof DlnaDeviceInfo) {
      return "DLNA";
    } else if (deviceInfo instanceof AirPlayDeviceInfo) {
      return "Airplay";
    } else if (deviceInfo instanceof GoogleCastDeviceInfo) {
      return "Chromecast";
    } else if (deviceInfo instanceof DemoDeviceInfo) {
      return "Demo";
    } else {
      return "Unknown";
    }
  }

  public static String getTrackingId() {
    return "YOUR_GA_TRACKING_ID";
  }

  private static boolean isDefaultTracker(AnalyticsTracker tracker) {
    return getTrackerId(tracker).equals(getTrackingId());
  }

  public synchronized static void setTracker(AnalyticsTracker tracker) {
    GaTracker.tracker = tracker;
  }

  private static boolean isAppTracker(AnalyticsTracker tracker) {
    return getTrackerId(tracker).equals(FeatureFlags.getAnalyticsTrackingId());
  }

  /**
   * Null gives false. A tracker whose id matches the app id needs app-tracking consent, and one
   * matching the default id needs default-tracking consent. A tracker that matches neither id is
   * always allowed. Both consent checks read the application context.
   */
  public static boolean canTrack(AnalyticsTracker tracker) {
    if (tracker == null) {
      return false;
    }

    if (isAppTracker(tracker) && !CrossBorderConsent.isAppTrackingAllowed(Application.getContext())) {
      return false;
    }

    return !isDefaultTracker(tracker) || CrossBorderConsent.isDefaultTrackingAllowed(Application.getContext());
  }

  /**
   * Casts to DefaultTracker, so passing any other AnalyticsTracker to canTrack throws
   * ClassCastException.
   */
  private static String getTrackerId(AnalyticsTracker tracker) {
    return ((DefaultTracker) tracker).getProperties().getTrackingId();
  }

  public static void sendEvent(String category, String action, String label) {
    AnalyticsTracker tracker = getTracker();
    if (tracker == null) {
      return;
    }

    sendEventWithTracker(category, action, label, tracker);
  }

  /**
   * Unlike sendEvent, this has no null check, so a null tracker throws at newEventBuilder.
   */
  public static void sendEventWithTracker(String category, String action, String label, AnalyticsTracker tracker) {
    EventHitBuilder builder = tracker.newEventBuilder();
    sendEventHit(category, action, label, tracker, builder);
  }

  /**
   * Consent is checked before the builder is touched. A refused tracker therefore sends nothing,
   * and any fields the caller already set on the builder are dropped.
   */
  public static void sendEventHit(String category, String action, String label, AnalyticsTracker tracker, EventHitBuilder builder) {
    if (!canTrack(tracker)){
      return;
    }

    builder.setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setCustomDimension(1, deviceTypeName())
            .send();
  }

  public static void sendScreenView(String screenName) {
    AnalyticsTracker tracker = getTracker();

    if(tracker == null) {
      return;
    }

    if (!canTrack(tracker)) {
      return;
    }

    tracker.newScreenViewBuilder().setScreenName(screenName).send();
  }
}
