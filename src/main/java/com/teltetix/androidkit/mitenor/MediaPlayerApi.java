/*
 * Declares the control of media on a device: play a URL with an optional start position and MIME
 * type, then pause, resume, seek, stop and volume steps. Each command returns whether it was
 * taken, and progress, end and failure come back through MediaPlayerStateListener.
 */
package com.teltetix.androidkit.mitenor;

import android.content.Context;

import java.io.InputStream;

/**
 * Plays media from a URL on a device; what the device reports comes to the state listener.
 */
public interface MediaPlayerApi extends Api {

    enum State {
        UNKNOWN,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Who stopped the media: the user of the phone, or the device.
     */
    enum Cause {
        USER,
        REMOTE
    }

    interface MediaPlayerStateListener {
        void mediaPlayerDidStart(MediaPlayerApi api);

        void mediaPlayerDidStop(MediaPlayerApi api, Cause cause);

        void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message);

        void mediaPlayerTimeDidChange(MediaPlayerApi api, long time);

        void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration);
    }

    /**
     * startPosition may be null; AirPlayMediaPlayerApi seeks to it only once the media has
     * started, and only when it is above zero.
     */
    boolean play(Context context, String url, String title, Long startPosition, String mimeType);

    boolean pause();

    boolean resume();

    boolean seek(int time);

    boolean stop();

    boolean increaseVolume();

    boolean decreaseVolume();

    State getState();

    void uploadSubtitle(InputStream stream, String filename);
}
