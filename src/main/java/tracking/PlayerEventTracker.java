/*
 * Keeps a playlist session's arrival time and the moment its playback first started, and stamps
 * both, with the current time, onto each JSON event it builds.
 */
package tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times a playlist's session in the media player for the playlist's page: when the playlist came,
 * when its playback started, and each event with the time it happened.
 */
public class PlayerEventTracker {
    private long startTime;
    private long playbackStartTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.playbackStartTime = 0;
    }

    public void onPlaybackStarted() {
        // Zero means not yet started, so only the first start after setStartTime or reset is kept;
        // later calls leave that first time in place.
        if (playbackStartTime == 0) {
            playbackStartTime = System.currentTimeMillis();
        }
    }

    public void reset() {
        startTime = 0;
        playbackStartTime = 0;
    }

    public JSONObject buildEvent(String type) throws JSONException {
        return new JSONObject().put("type", type).put("start_time", startTime)
                .put("playback_start_time", playbackStartTime).put("time", System.currentTimeMillis());
    }
}
