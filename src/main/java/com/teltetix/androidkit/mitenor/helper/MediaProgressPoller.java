/*
 * Runs a single named thread, started in the constructor, that sleeps, probes and reports until
 * the media ends, the probe fails or stop interrupts it. duration is local to that thread, and
 * zero means the media has not started yet. All listener and Progress calls therefore arrive on
 * this thread, not the caller's.
 */
package com.teltetix.androidkit.mitenor.helper;

import android.util.Log;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import java.io.IOException;

/**
 * Follows a media that a device plays by asking it twice a second where it is: the first known
 * duration starts it, each answer gives its time, and the device's report that nothing plays any
 * more, after it started, ends it. The listener hears all of this for the given API.
 */
public class MediaProgressPoller {
    private static final String TAG = "MediaProgressPoller";
    private static final long POLL_MS = 500;

    /**
     * Asks the device once.
     */
    public interface Probe {
        /**
         * The media's duration and position in seconds, or null when the device plays nothing.
         */
        double[] poll() throws IOException;
    }

    /**
     * Told of the start and of the end, besides the API's listener.
     */
    public interface Progress {
        void started(long duration);

        void ended();
    }

    private final Thread thread;

    public MediaProgressPoller(final MediaPlayerApi api, final MediaPlayerApi.MediaPlayerStateListener listener, final Probe probe, final Progress progress) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(POLL_MS);
                        double[] where = probe.poll();
                        // Before the start, a missing duration only means waiting, so the loop
                        // polls again; after the start it means the end. For example, durations 0,
                        // 0, 120, 120, 0 give one start on the third poll and an end on the fifth.
                        if (where == null || where[0] <= 0) {
                            if (duration > 0) {
                                progress.ended();
                                if (listener != null) {
                                    listener.mediaPlayerDidStop(api, MediaPlayerApi.Cause.REMOTE);
                                }
                                return;
                            }
                            continue;
                        }
                        if (duration == 0) {
                            // Seconds are cut to whole numbers: 120.7 becomes 120.
                            duration = (long) where[0];
                            progress.started(duration);
                            if (listener != null) {
                                listener.mediaPlayerDurationIsReady(api, duration);
                                listener.mediaPlayerDidStart(api);
                            }
                        }
                        if (listener != null) {
                            listener.mediaPlayerTimeDidChange(api, (long) where[1]);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; stop leads here, and the listener hears nothing
                    // in that case.
                    Thread.currentThread().interrupt();
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "lost the media: " + e);
                    if (listener != null) {
                        listener.mediaPlayerDidFailed(api, 1, String.valueOf(e.getMessage()));
                    }
                }
            }
        }, TAG);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }
}
