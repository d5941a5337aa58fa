package analytics;

import android.content.Context;

import app.config.FeatureFlags;
import hits.EventHitBuilder;
import setup.TrackerFactory;
import tracking.AnalyticsTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles upload dongle info to remote server.
 */
public abstract class DongleAnalytics {
  private static AnalyticsTracker tracker = null;

  /**
   * Returns the SSID prefix up to and including the separator before an 8-digit hex tail, e.g.
   * "MiteNor-1A2B3C4D" gives "MiteNor-". Returns "" when there is no such tail.
   */
  private static String stripHexSuffix(String ssid) {
    Matcher matcher = Pattern.compile("(.+[-_# ])[0-9A-Fa-f]{8}$").matcher(ssid);
    return (matcher.find() && (matcher.group(1) != null))? matcher.group(1): "";
  }

  /**
   * Creates the tracker only once; later calls keep the first one.
   */
  public static void init(Context context) {
    if (null == tracker) {
      tracker = TrackerFactory.create(context, GaTracker.getTrackingId(), FeatureFlags.getTrackerConfig());
    }
  }

  public static boolean hasHexSuffix(String ssid) {
    return Pattern.compile("(.+[-_# ])[0-9A-Fa-f]{8}$").matcher(ssid).find();
  }

  /**
   * Does nothing until init has run, and sends nothing for SSIDs that have no hex suffix.
   */
  public static void uploadRecord(String dongleSsid, String dongleHwType, String pcSsid, String pcVersion) {
    if (tracker != null) {
      String strippedSsid = stripHexSuffix(dongleSsid);

      // Skip SSIDs without the expected hex suffix
      if (!strippedSsid.isEmpty()) {
        EventHitBuilder builder = tracker.newEventBuilder()
                .setDongleSsid(strippedSsid)
                .setDongleHwType(dongleHwType)
                .setPcSsid(pcSsid)
                .setCustomDimension(2, pcVersion);

        // Consent checks in GaTracker.sendEventHit still apply to this tracker.
        GaTracker.sendEventHit("Dongle-Connected", "UploadRecord", "android", tracker, builder);
      }
    }
  }
}
