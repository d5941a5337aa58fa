/*
 * Sends each playback command as a queued action on one shared command thread, against the
 * connection that was current when the command was given, and reports any failure to the state
 * listener. play loads the URL with DIDL-Lite metadata and starts the renderer, then gives a
 * MediaProgressPoller a probe that reads the transport state, the duration and the position. The
 * poller's start and end callbacks set the state, seek to the start position and keep the media
 * usage tracking. pause, resume and stop set the state at once, before the renderer has answered.
 */
package com.teltetix.androidkit.mitenor.imp.dlna;

import android.content.Context;
import android.util.Log;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.helper.MediaProgressPoller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import dlna.DlnaConnection;

/**
 * Plays media URLs on a DLNA renderer through its AVTransport service and follows them with
 * GetTransportInfo and GetPositionInfo; the volume goes through RenderingControl.
 */
public class DlnaMediaPlayerApi extends AbstractDlnaApi implements MediaPlayerApi {
    private static final String TAG = "DlnaMediaPlayerApi";
    private static final int VOLUME_STEP = 5;
    /**
     * Static, so the commands of every instance run one at a time in the order they were queued. A
     * seek queued after play's load therefore reaches the renderer after SetAVTransportURI and
     * Play.
     */
    private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG);
        }
    });

    private final MediaPlayerStateListener listener;
    /**
     * Volatile because callers and the poller's callbacks write it, and getState reads it from any
     * thread.
     */
    private volatile State state = State.UNKNOWN;
    private MediaProgressPoller poller;

    public DlnaMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder);
        listener = builder.getMediaPlayerStateListener();
    }

    private interface Action {
        void run(DlnaConnection connection) throws IOException;
    }

    /**
     * Runs an action on the command thread, in the order sent; a failure is reported to the listener.
     */
    private boolean send(final Action action) {
        // The connection is read once here, so the queued action keeps using it even if the field
        // changes before the action runs. With no connection nothing is queued and false is
        // returned.
        final DlnaConnection current = connection;
        if (current == null) {
            return false;
        }
        COMMANDS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run(current);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "renderer failed: " + e);
                    if (listener != null) {
                        // A failure without a message is reported as the text "null", since
                        // String.valueOf turns a null message into that string.
                        listener.mediaPlayerDidFailed(DlnaMediaPlayerApi.this, 1, String.valueOf(e.getMessage()));
                    }
                }
            }
        });
        return true;
    }

    private static String metadata(String url, String title, String mimeType) {
        // No MIME type means "video/mp4". The type's prefix picks the UPnP class: "audio/mpeg"
        // gives object.item.audioItem with protocolInfo "http-get:*:audio/mpeg:*", and anything
        // that is not audio or image is a videoItem.
        String mime = mimeType == null || mimeType.isEmpty() ? "video/mp4" : mimeType;
        String kind = mime.startsWith("audio") ? "audioItem" : mime.startsWith("image") ? "imageItem" : "videoItem";
        // The title has & and < escaped and the URL has & escaped, so both stay valid XML inside
        // the DIDL-Lite element; a null title becomes an empty dc:title.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + (title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;")) + "</dc:title>"
                + "<upnp:class>object.item." + kind + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + url.replace("&", "&amp;") + "</res></item></DIDL-Lite>";
    }

    @Override
    public boolean play(Context context, final String url, final String title, final Long startPosition, final String mimeType) {
        // The previous poller is stopped first so it can't report the end of the old item against
        // the new one.
        stopPolling();
        beginMediaUsageTracking(context, url, title, mimeType);
        boolean sent = send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                connection.setAVTransportURI(url, metadata(url, title, mimeType));
                connection.play();
            }
        });
        // Without a connection play fails before any poller is made, though usage tracking has
        // already begun.
        if (!sent) {
            return false;
        }
        final DlnaConnection current = connection;
        poller = new MediaProgressPoller(this, listener, new MediaProgressPoller.Probe() {
            @Override
            public double[] poll() throws IOException {
                // A stopped renderer, or one with nothing loaded, makes the probe return null.
                // Otherwise the array holds the duration first and the current position second,
                // both read from the position info.
                String transport = current.getTransportState();
                if (transport.equals("STOPPED") || transport.equals("NO_MEDIA_PRESENT")) {
                    return null;
                }
                String position = current.getPositionInfo();
                return new double[]{parseTime(DlnaConnection.value(position, "TrackDuration")),
                        parseTime(DlnaConnection.value(position, "RelTime"))};
            }
        }, new MediaProgressPoller.Progress() {
            @Override
            public void started(long duration) {
                // The duration arrives as a long and is narrowed to int for the usage record. The
                // state turns PLAYING only here, so until the poller starts, getState keeps its
                // earlier value.
                setMediaUsageDuration((int) duration);
                state = State.PLAYING;
                // A start position of null or 0 plays from the beginning; otherwise the seek is
                // queued behind the load and play commands.
                if (startPosition != null && startPosition > 0) {
                    seek(startPosition.intValue());
                }
            }

            @Override
            public void ended() {
                state = State.STOPPED;
                commitMediaUsageTracking();
            }
        });
        return true;
    }

    private void stopPolling() {
        if (poller != null) {
            poller.stop();
            poller = null;
        }
    }

    @Override
    public boolean pause() {
        state = State.PAUSED;
        return send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                connection.pause();
            }
        });
    }

    @Override
    public boolean resume() {
        state = State.PLAYING;
        return send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                connection.play();
            }
        });
    }

    @Override
    public boolean seek(final int time) {
        return send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                // The seconds become an H:MM:SS target. For example, 3725 gives 1, then 62 % 60 =
                // 2, then 5, so "1:02:05".
                connection.seek(String.format(Locale.ROOT, "%d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60));
            }
        });
    }

    @Override
    public boolean stop() {
        // The listener hears of the stop, and the usage is committed, before the renderer's Stop
        // is even queued. This also happens when there is no connection and false is returned.
        stopPolling();
        state = State.STOPPED;
        commitMediaUsageTracking();
        if (listener != null) {
            listener.mediaPlayerDidStop(this, Cause.USER);
        }
        return send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                connection.stop();
            }
        });
    }

    private boolean changeVolume(final int delta) {
        return send(new Action() {
            @Override
            public void run(DlnaConnection connection) throws IOException {
                // The current volume is read and the new one written in the same queued action, so
                // steps queued back to back add up. The result is clamped to 0..100: 98 + 5 gives
                // 100 and 3 - 5 gives 0.
                connection.setVolume(Math.max(0, Math.min(100, connection.getVolume() + delta)));
            }
        });
    }

    @Override
    public boolean increaseVolume() {
        return changeVolume(VOLUME_STEP);
    }

    @Override
    public boolean decreaseVolume() {
        return changeVolume(-VOLUME_STEP);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void uploadSubtitle(InputStream stream, String filename) {
    }

    @Override
    public void disconnect() {
        // The poller is stopped before the parent disconnects, so polling doesn't outlive the
        // connection.
        stopPolling();
        super.disconnect();
    }
}
