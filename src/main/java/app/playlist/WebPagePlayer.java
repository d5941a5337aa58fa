/*
 * Shows a single web page item on the shared device player. setItem must supply the item before
 * setIndex or playPage are called. playPage stops any current playback, reports the item as
 * selected at index 0 and asks the player to play the item's source. Navigation methods do nothing
 * and the index is always 0. Player events are relayed to one state listener; every failure stops
 * the player and a remote stop is handed to DeviceManager.
 */
package app.playlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.google.gson.Gson;

import java.util.ArrayList;

import mediainfo.MediaItemInfo;
import device.DeviceManager;
import app.playlist2.PlaylistCallback;
import app.playlist2.PlaylistPlayer;

public class WebPagePlayer implements PlaylistPlayer, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback {
    private MediaPlayerApi.MediaPlayerStateListener listener;
    /**
     * Set only through setItem, and null until then.
     */
    private WebSingleMediaItem item;
    /**
     * Stays -1 until the player reports a duration, and returns to -1 after any failure.
     */
    private long duration = -1;
    private PlaylistCallback callback;
    private MediaItemInfo playlist;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private Context context;


    public WebPagePlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        // Registration lasts until release. deviceInfo and connectionManager are not kept.
        DeviceManager.getInstance().getPlayer().addStateListener(this);
    }

    @Override
    public void onPlaybackEnd() {
        if (callback != null) {
            callback.onPlaybackEnd();
        }
    }

    @Override
    public void onSourceChanged(MediaItemInfo mediaItemInfo) {

    }

    @Override
    public ArrayList getQueue() {
        // Returns null rather than an empty list, since the page has no queue.
        return null;
    }

    public void playPage() {
        // The player is stopped first only when its state is something other than STOPPED or
        // UNKNOWN.
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }

        try {
            // The callback hears of the selection before play is attempted, so it fires even if
            // playback fails.
            onItemSelected(item, 0);

            if (!DeviceManager.getInstance().getPlayer().play(context, item.getSrc(), null, -1, item.getTitle())) {
                // The shared player is stopped, and the listener is told of the failure.
                duration = -1;
                DeviceManager.getInstance().getPlayer().stop();
                if (listener != null) {
                    // Reported directly with no player rather than through mediaPlayerDidFailed,
                    // because every branch there calls stop on the player it is given.
                    listener.mediaPlayerDidFailed(null, -1, "");
                }
            }

        } catch (Exception e) {
            // If setItem was never called, item is null, and the NullPointerException from getSrc
            // ends up here.
            e.printStackTrace();
        }
    }

    public void setItem(MediaItem item) {
        // The cast throws ClassCastException for any item that is not a WebSingleMediaItem.
        this.item = (WebSingleMediaItem) item;
    }

    @Override
    public void decreaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().decreaseVolume();
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onItemsChanged() {
        if (callback != null) {
            callback.onItemsChanged();
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setStateListener(MediaPlayerApi.MediaPlayerStateListener stateListener) {
        this.listener = stateListener;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void increaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().increaseVolume();
        }
    }

    @Override
    public void setIndex(final int position) {
        // The position is ignored, so any index replays the one page.
        playPage();
    }

    @Override
    public MediaPlayerApi.State getState() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }

    @Override
    public void setPlaybackListener(ItemList itemList) {
    }

    @Override
    public void openUrl(String json) {
        // Loads the parsed playlist onto the device without keeping the raw JSON.
        this.playlist = new Gson().fromJson(json, MediaItemInfo.class);
        playlist.setMediaPlayListListener(this);
        DeviceManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String message) {
        duration = -1;
        // Every error code, including unknown ones, stops the player that reported the failure, so
        // mediaPlayerApi must not be null here.
        switch (errorCode) {
            case 2:
                mediaPlayerApi.stop();
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
            case 5:
                mediaPlayerApi.stop();
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                mediaPlayerApi.stop();
                break;
            default:
                mediaPlayerApi.stop();
                break;
        }

        if (listener != null) {
            listener.mediaPlayerDidFailed(mediaPlayerApi, errorCode, message);
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayerApi) {
        if (listener != null) {
            listener.mediaPlayerDidStart(mediaPlayerApi);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.Cause cause) {
        switch (cause) {
            case REMOTE:
                // A remote stop is handed to DeviceManager. Other causes only reach the listener.
                DeviceManager.getInstance().handleRemoteStop(context);
                break;
        }

        if (listener != null) {
            listener.mediaPlayerDidStop(mediaPlayerApi, cause);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long l) {
        duration = l;
        if (listener != null) {
            listener.mediaPlayerDurationIsReady(mediaPlayerApi, l);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long l) {
        if (listener != null) {
            listener.mediaPlayerTimeDidChange(mediaPlayerApi, l);
        }
    }

    @Override
    public void setMediaItemListener(PlaylistCallback mediaItemListener) {
        this.callback = mediaItemListener;
    }


    @Override
    public void next() {
    }

    @Override
    public boolean pause() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().pause();
        }
        return false;
    }

    @Override
    public void previous() {

    }

    @Override
    public void release() {
        // After this, no player events arrive and nothing is forwarded.
        DeviceManager.getInstance().getPlayer().removeStateListener(this);
        this.callback = null;
        this.listener = null;
    }

    @Override
    public boolean resume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().resume();
        }
        return false;
    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        if (callback != null) {
            callback.onItemSelected(item, index);
        }
    }

    @Override
    public void seek(int i) {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().seek(i);
        }
    }

    @Override
    public void stop() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().stop();
        }
    }


}
