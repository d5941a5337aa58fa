/*
 * Counts media items in memory and reports the total as one event. flush sends the count as the
 * label of an "ezchannel"/"media_count" event and then resets it to zero, even when GaTracker
 * drops the event. A zero count sends nothing.
 */
package analytics;

import app.util.LogUtil;

public class MediaCounter {
  private static final String LOG_TAG = "c";
  private static MediaCounter instance = null; // singleton
  public int mediaCount = 0;

  private MediaCounter() {}

  public static MediaCounter getInstance() {
    if (instance == null) {
      instance = new MediaCounter();
    }
    return instance;
  }

  public void increment() {
    mediaCount++;
  }

  public void reset() {
    mediaCount = 0;
  }

  public void flush() {
    if (mediaCount == 0) {
      return;
    }

    LogUtil.logVerbose(LOG_TAG, "media_count " + mediaCount);
    GaTracker.sendEvent("ezchannel", "media_count", String.valueOf(mediaCount));
    reset();
  }
}
