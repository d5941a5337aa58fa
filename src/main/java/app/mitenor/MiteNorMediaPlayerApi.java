/*
 * Drives media playback on a projector through the base class's client and reports progress to the
 * builder's state listener and to media usage tracking. play starts tracking and hands the client
 * a callback that updates state. pause, resume, seek and stop forward to the client and return
 * true at once. playMedia stores the playlist so that selectTrack can later play any item with the
 * context given then.
 */
package app.mitenor;

import android.content.Context;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import java.io.InputStream;

import app.projector.ProjectorClient;
import mediainfo.MediaItemInfo;
import player.ExtendedPlayerApi;
import playlistitem.PlaylistItem;

/**
 * Tracks the player state from device callbacks; state changes only when the device reports one.
 * A playlist plays one item at a time, from its start index or the track picked.
 */
public class MiteNorMediaPlayerApi extends BaseMiteNorApi implements MediaPlayerApi, ExtendedPlayerApi {

    private State state = State.UNKNOWN;

    private MediaPlayerStateListener mediaPlayerListener;

    private MediaItemInfo playlist;

    private Context playlistContext;

    // Maps the device's return code to the error code reported to the listener.
    private static final int mapErrorCode(int code) {
        switch (code) {
            case -11828:
                return 5;
            default:
                return 1;
        }
    }

    public MiteNorMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder);
        this.mediaPlayerListener = builder.getMediaPlayerStateListener();
    }

    @Override
    public boolean play(Context context, String url, String title, Long startPosition, String mimeType) {
        // Tracking begins before the request, and the method returns true without waiting for the
        // device to accept it.
        beginMediaUsageTracking(context, url, title, mimeType);
        getClient().play(url, new ProjectorClient.MediaCallback() {
            @Override
            public void onError(int retCode) {
                setMediaUsageResultCode(String.valueOf(retCode), mapErrorCode(retCode));
                if (mediaPlayerListener != null)
                    mediaPlayerListener.mediaPlayerDidFailed(MiteNorMediaPlayerApi.this, mapErrorCode(retCode), "");
            }

            @Override
            public void onDurationReady(float dur) {
                // Durations arrive as floats and are truncated, so 12.9 becomes 12 for both
                // tracking and the listener.
                setMediaUsageDuration((int) dur);
                if (mediaPlayerListener != null)
                    mediaPlayerListener.mediaPlayerDurationIsReady(MiteNorMediaPlayerApi.this, (long) dur);
            }

            @Override
            public void onTimeChanged(float time) {
                if (mediaPlayerListener != null)
                    mediaPlayerListener.mediaPlayerTimeDidChange(MiteNorMediaPlayerApi.this, (long) time);
            }

            // Pause and playing updates change state without telling the listener; only start,
            // stop, duration, time and errors are reported.
            @Override
            public void onPaused() {
                state = State.PAUSED;
            }

            @Override
            public void onStopped(Cause cause) {
                // The usage record is committed whenever the device reports a stop, whatever the
                // cause.
                commitMediaUsageTracking();
                state = State.STOPPED;
                if (mediaPlayerListener != null)
                    mediaPlayerListener.mediaPlayerDidStop(MiteNorMediaPlayerApi.this, cause);
            }

            @Override
            public void onStarted() {
                state = State.PLAYING;
                if (mediaPlayerListener != null)
                    mediaPlayerListener.mediaPlayerDidStart(MiteNorMediaPlayerApi.this);
            }

            @Override
            public void onPlaying() {
                state = State.PLAYING;
            }

        });
        return true;
    }


    @Override
    public boolean playMedia(Context context, MediaItemInfo mediaItemInfo) {
        playlist = mediaItemInfo;
        playlistContext = context;
        return selectTrack(mediaItemInfo.getStart_index());
    }

    @Override
    public boolean selectTrack(int track) {
        // Rejects a call made before playMedia or an index out of range: with three items, tracks
        // 0 to 2 play and 3 returns false without contacting the device.
        if (playlist == null || track < 0 || track >= playlist.getPlaylist().size()) {
            return false;
        }
        PlaylistItem item = playlist.getPlaylist().get(track);
        // Each item starts at position 0, and its type is passed as the MIME type.
        return play(playlistContext, item.getSrc(), item.getTitle(), 0L, item.getType());
    }

    /**
     * The app's devices have no extension mode.
     */
    @Override
    public void startExtension() {
    }

    @Override
    public void stopExtension() {
    }

    @Override
    public void uploadSubtitle(InputStream stream, String filename) {
    }

    @Override
    public boolean pause() {
        getClient().pause();
        return true;
    }

    @Override
    public boolean resume() {
        getClient().resume();
        return true;
    }

    @Override
    public boolean seek(int time) {
        getClient().seek(time);
        return true;
    }

    /**
     * Both volume calls return false without contacting the device.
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
    public boolean stop() {
        getClient().stop();
        return true;
    }

    /**
     * Reflects the last device callback and stays UNKNOWN until the first one arrives.
     */
    @Override
    public State getState() {
        return state;
    }
}
