/*
 * Adds the phone's slot on the device's screen to a session. It records the slot and count when a
 * display request is granted and again whenever the device sends a "position" message.
 */
package session;

import com.teltetix.falcon.Falcon;

import org.json.JSONObject;

/**
 * A session that knows the phone's place on the device's screen: the slot it was given and how
 * many slots the screen has, from the device's grant and its position messages.
 */
public class PositionalSession extends ProjectorSession {
    /**
     * Volatile because the values are written on the reader thread or the requesting thread and
     * read on others. Both read 0 until set.
     */
    private volatile int position;
    private volatile int duration;

    public PositionalSession(Falcon.ProjectorInfo projectorInfo) {
        super(projectorInfo);
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    protected void onDisplayGranted(JSONObject answer) {
        // optInt gives 0 for a missing field.
        position = answer.optInt("position");
        duration = answer.optInt("max");
    }

    @Override
    protected void onMessage(JSONObject header) {
        // Recorded before the parent hands the message to remote listeners, so a listener that
        // calls getPosition sees the new values.
        if ("position".equals(header.optString("type"))) {
            position = header.optInt("current");
            duration = header.optInt("max");
        }
        super.onMessage(header);
    }
}
