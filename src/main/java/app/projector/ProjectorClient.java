/*
 * Wraps a pooled ProjectorSession for one device address. The constructor obtains the session and
 * registers as its connection and media listener; close undoes both and releases it, so every
 * client must be closed. Commands go straight to the session, and any IOException is reported to
 * every ConnectCallback as a connection error. Media events become MediaCallback calls for the
 * current play: play resets the started flag and last duration, and a stopped event clears the
 * callback so later events are dropped.
 */
package app.projector;

import android.content.Context;
import android.util.Log;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.falcon.Falcon;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import session.ProjectorSession;
import session.SessionPool;

/**
 * A client of one device, over the session that SessionPool shares for its address: it sends
 * pictures and drives the device's media player, whose reports go to the MediaCallback of the
 * last play.
 */
public class ProjectorClient implements ProjectorSession.ConnectionListener, ProjectorSession.MediaListener {
    private static final String TAG = "ProjectorClient";

    public interface ConnectCallback {
        void onFailed(Exception e);
    }

    public interface MediaCallback {
        void onError(int retCode);

        void onDurationReady(float duration);

        void onTimeChanged(float time);

        void onPaused();

        void onStopped(MediaPlayerApi.Cause cause);

        void onStarted();

        void onPlaying();
    }

    private final Context context;
    private final ProjectorSession session;
    private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a callback set by play is seen wherever media events are delivered. onMediaEvent
     * reads it once into a local, so all of one event goes to one callback.
     */
    private volatile MediaCallback mediaCallback;
    /**
     * False until the first "playing" event of the current play, which is reported as onStarted;
     * later "playing" events become onPlaying.
     */
    private boolean started;
    /**
     * The last duration reported, or -1 before any, so the first real duration of a play always
     * reaches onDurationReady.
     */
    private float duration = -1;

    public ProjectorClient(Context context, InetAddress address) {
        this.context = context;
        // Clients of the same address share one session through SessionPool; each obtain here must
        // be balanced by the release in close.
        session = SessionPool.obtain(address, new Falcon.ProjectorInfo(address, Falcon.DISPLAY_PORT, address.getHostAddress(), null));
        session.addConnectionListener(this);
        session.addMediaListener(this);
    }

    public void addConnectCallback(ConnectCallback callback) {
        connectCallbacks.add(callback);
    }

    public void removeConnectCallback(ConnectCallback callback) {
        connectCallbacks.remove(callback);
    }

    @Override
    public void onConnectionError(ProjectorSession session, Exception exception) {
        for (ConnectCallback callback : connectCallbacks) {
            callback.onFailed(exception);
        }
    }

    @Override
    public void onMediaEvent(ProjectorSession session, JSONObject event) {
        MediaCallback callback = mediaCallback;
        if (callback == null) {
            return;
        }
        // An error event ends handling of that event, so any time or state it also carries is not
        // reported.
        if (event.has("error")) {
            callback.onError(event.optInt("error"));
            return;
        }
        // onDurationReady fires only when the value changes: a run of events all carrying 120.0
        // reports it once.
        if (event.has("duration") && event.optDouble("duration") != duration) {
            duration = (float) event.optDouble("duration");
            callback.onDurationReady(duration);
        }
        if (event.has("time")) {
            callback.onTimeChanged((float) event.optDouble("time"));
        }
        switch (event.optString("state")) {
            case "playing":
                if (started) {
                    callback.onPlaying();
                } else {
                    started = true;
                    callback.onStarted();
                }
                break;
            case "paused":
                callback.onPaused();
                break;
            case "stopped":
                // Cleared before the callback runs, so events after a stop are dropped. A new play
                // started from inside onStopped also keeps its own callback.
                mediaCallback = null;
                // Any cause other than "user", including a missing one, counts as REMOTE.
                callback.onStopped("user".equals(event.optString("cause")) ? MediaPlayerApi.Cause.USER : MediaPlayerApi.Cause.REMOTE);
                break;
            default:
                break;
        }
    }

    /**
     * Like every command here, an IOException is reported to the ConnectCallbacks rather than
     * thrown to the caller.
     */
    public void sendJpeg(InputStream in, long size) {
        try {
            session.sendJpegData(in);
        } catch (IOException e) {
            onConnectionError(session, e);
        }
    }

    public void play(String url, MediaCallback callback) {
        // State is reset before sending, so events for the new media start fresh. A previous
        // callback simply stops getting events, without an onStopped.
        mediaCallback = callback;
        started = false;
        duration = -1;
        try {
            // A file of the phone's goes to the device as a URL of the app's media server.
            session.play(MediaFileServer.publish(context, url, session.getLocalAddress()), null, 0, null);
        } catch (IOException e) {
            onConnectionError(session, e);
        }
    }

    private void command(String command) {
        try {
            session.mediaCommand(command);
        } catch (IOException e) {
            onConnectionError(session, e);
        }
    }

    public void pause() {
        command("pause");
    }

    public void resume() {
        command("resume");
    }

    public void stop() {
        command("stop");
    }

    public void seek(int time) {
        try {
            session.seek(time);
        } catch (IOException e) {
            onConnectionError(session, e);
        }
    }

    public void close() {
        session.removeConnectionListener(this);
        session.removeMediaListener(this);
        // Listeners are removed before release, so the pooled session, which other clients may
        // still use, stops calling this one.
        SessionPool.release(session);
        Log.d(TAG, "closed");
    }
}
