/*
 * Thin layer over ApiManager's streamer calls that adds one piece of state, the current playlist
 * index. loadPlaylist seeds the index from the playlist's start index. next and previous step it
 * by one through playIndex, which records the new index before asking the streamer to select it.
 * The display view is remembered so that refreshDisplay can hand the same view back.
 */
package device;

import android.content.Context;
import android.view.TextureView;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import java.io.InputStream;

import app.mitenor.media.ApiManager;
import mediainfo.MediaItemInfo;

/**
 * The device's media player as the app's players use it: ApiManager's streamer, with the index of
 * the playlist item that plays, so that next and previous know where to go.
 */
public class DevicePlayer {
    private final ApiManager apiManager;
    private int index;
    private TextureView displayView;

    /**
     * Package-private: instances come from DeviceManager.getPlayer, which keeps a single one.
     */
    DevicePlayer(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        apiManager.addMediaListener(listener);
    }

    public void removeStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        apiManager.removeMediaListener(listener);
    }

    public boolean loadPlaylist(Context context, MediaItemInfo playlist) {
        // The index is set before the start, so it reflects this playlist even when startPlaylist
        // returns false.
        index = playlist.getStart_index();
        return apiManager.startPlaylist(context, playlist);
    }

    public boolean play(Context context, String url, String subtitle, long duration, String title) {
        // The parameters are reordered for ApiManager, which takes title and duration before
        // subtitle.
        return apiManager.startMediaPlayback(context, url, title, duration, subtitle);
    }

    public boolean playIndex(int index) {
        // The index is stored before the streamer answers and is kept even on false. No bounds are
        // checked here, so previous from index 0 asks for -1.
        this.index = index;
        return apiManager.selectStreamerTrack(index);
    }

    public boolean next() {
        return playIndex(index + 1);
    }

    public boolean previous() {
        return playIndex(index - 1);
    }

    public void uploadSubtitle(InputStream stream, String fileName) {
        apiManager.setPendingStream(stream, fileName);
    }

    public boolean pause() {
        return apiManager.pauseStreamer();
    }

    public boolean resume() {
        return apiManager.resumeStreamer();
    }

    public void seek(int position) {
        apiManager.seekStreamer(position);
    }

    public void stop() {
        apiManager.stopStreamerPlayback();
    }

    public void increaseVolume() {
        apiManager.streamerVolumeUp();
    }

    public void decreaseVolume() {
        apiManager.streamerVolumeDown();
    }

    /**
     * Where the phone itself shows what plays when the device is the demo device (its own player).
     */
    public void setDisplayView(TextureView view) {
        displayView = view;
        apiManager.setPreviewView(view);
    }

    /**
     * Hands the view to the player again, after the view's size changed.
     */
    public void refreshDisplay() {
        // Passes the view stored by setDisplayView, which is null if none was ever set.
        apiManager.setPreviewView(displayView);
    }

    /**
     * Stops the device's player and closes its connection; the next play opens a new one.
     */
    public void release() {
        apiManager.stopStreamer();
    }

    public MediaPlayerApi.State getState() {
        return apiManager.streamerState();
    }
}
