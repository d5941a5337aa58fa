/*
 * Each command goes out on a new thread and is not waited for, so the public methods return true
 * at once and a failure reaches the listener only later. play starts a MediaProgressPoller whose
 * probe reads /scrub, and its Progress callbacks set state and close the usage record. state is
 * volatile because the poller thread writes it while callers read it.
 */
package com.teltetix.androidkit.mitenor.imp.airplay;

import android.content.Context;
import android.util.Log;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.TrackableApi;
import com.teltetix.androidkit.mitenor.helper.MediaProgressPoller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Plays media URLs on an AirPlay receiver: POST /play, then GET /scrub for the position and
 * duration; the media has ended when the receiver reports no duration any more.
 */
public class AirPlayMediaPlayerApi extends TrackableApi implements MediaPlayerApi {
    private static final String TAG = "AirPlayMediaPlayerApi";

    private final AirPlayClient client;
    private final MediaPlayerStateListener listener;
    private volatile State state = State.UNKNOWN;
    /**
     * At most one poller runs; play and stop end the old one first.
     */
    private MediaProgressPoller poller;

    public AirPlayMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder);
        client = new AirPlayClient((AirPlayDeviceInfo) builder.getDevice());
        listener = builder.getMediaPlayerStateListener();
    }

    /**
     * Runs a request on its own thread; a failure is reported to the listener.
     */
    private void send(final String method, final String path, final String contentType, final byte[] body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.request(method, path, contentType, body);
                } catch (IOException e) {
                    Log.w(TAG, method + " " + path + " failed: " + e);
                    if (listener != null) {
                        listener.mediaPlayerDidFailed(AirPlayMediaPlayerApi.this, 1, String.valueOf(e.getMessage()));
                    }
                }
            }
        }, TAG).start();
    }

    @Override
    public boolean play(Context context, String url, String title, Long startPosition, String mimeType) {
        stopPolling();
        beginMediaUsageTracking(context, url, title, mimeType);
        // The start position is always sent as 0.0; a later start is reached by seeking once the
        // poller has seen a duration.
        String body = "Content-Location: " + url + "\nStart-Position: 0.0\n";
        send("POST", "/play", "text/parameters", body.getBytes(StandardCharsets.UTF_8));
        // Polls that find no duration yet are skipped, so the first probes may run before the POST
        // reaches the receiver.
        poller = new MediaProgressPoller(this, listener, new MediaProgressPoller.Probe() {
            @Override
            public double[] poll() throws IOException {
                String scrub = client.request("GET", "/scrub");
                // Duration first and position second, as the poller expects; a missing field reads
                // as 0, which means waiting before the start and the end after it.
                return new double[]{value(scrub, "duration"), value(scrub, "position")};
            }
        }, new MediaProgressPoller.Progress() {
            @Override
            public void started(long duration) {
                setMediaUsageDuration((int) duration);
                state = State.PLAYING;
                if (startPosition != null && startPosition > 0) {
                    // Runs once on the poller thread, right after the first duration; seek only
                    // queues a POST.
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

    /**
     * Returns the first "name: number" line's value, so "duration: 120.5\nposition: 3.0" with
     * "position" gives 3.0. A non-numeric value throws NumberFormatException, which the poller
     * reports as a failure.
     */
    private static double value(String answer, String name) {
        for (String line : answer.split("\n")) {
            String[] parts = line.split(":", 2);
            if (parts.length == 2 && parts[0].trim().equals(name)) {
                return Double.parseDouble(parts[1].trim());
            }
        }
        return 0;
    }

    private void stopPolling() {
        if (poller != null) {
            poller.stop();
            poller = null;
        }
    }

    @Override
    public boolean pause() {
        // Rate 0 pauses and rate 1 resumes; state changes at once, before the receiver answers.
        send("POST", "/rate?value=0.000000", null, null);
        state = State.PAUSED;
        return true;
    }

    @Override
    public boolean resume() {
        send("POST", "/rate?value=1.000000", null, null);
        state = State.PLAYING;
        return true;
    }

    @Override
    public boolean seek(int time) {
        // Locale.ROOT keeps the digits ASCII in any phone locale; 42 gives "/scrub?position=42.0".
        send("POST", String.format(Locale.ROOT, "/scrub?position=%d.0", time), null, null);
        return true;
    }

    @Override
    public boolean stop() {
        // The poller is interrupted before the stop request, so it leaves its loop instead of
        // probing on.
        stopPolling();
        send("POST", "/stop", null, null);
        state = State.STOPPED;
        commitMediaUsageTracking();
        if (listener != null) {
            listener.mediaPlayerDidStop(this, Cause.USER);
        }
        return true;
    }

    /**
     * AirPlay leaves the volume to the receiver.
     */
    @Override
    public boolean increaseVolume() {
        return false;
    }

    @Override
    public boolean decreaseVolume() {
        return false;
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
        // Polling stops before the base class closes any open display period.
        stopPolling();
        super.disconnect();
    }
}
