/*
 * Plays a server-described playlist on the shared device player in one of two modes, chosen on
 * each call by DeviceManager.supportsPlaylist. With playlist support, openUrl loads the parsed
 * MediaItemInfo onto the device, navigation goes straight to the player, and index tracks the
 * position. Without it, onSourceChanged builds a PlaylistController through loadPlaylistJson, and
 * navigation goes to that controller; onSinglePage, onPageInfo, onNavigationError and
 * onPlaylistReady then stop the current item and start the next through startPlayback. Player
 * state events are relayed to one state listener, after failures or remote stops may already have
 * moved to the next item.
 */
package app.playlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.google.gson.Gson;

import java.util.ArrayList;

import mediainfo.MediaItemInfo;
import app.util2.StreamingHelper;
import playlistitem.PlaylistItem;
import app.playlist3.ControllerFactory;
import app.playlist3.PlaylistController;
import device.DeviceManager;
import analytics.MediaCounter;
import app.playlist2.PlaylistCallback;
import app.playlist2.PlaylistPlayer;

public class ServerPlaylistPlayer implements PlaylistPlayer, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback, PlaylistController.PlaylistListener {
    private final DeviceInfo deviceInfo;
    private PlaylistCallback callback;
    private MediaPlayerApi.MediaPlayerStateListener listener;

    private PlaylistController controller;
    /**
     * Set from the player's duration event and reset to -1 on failures and stops. It is 0 before
     * any event.
     */
    private long duration;
    /**
     * Set by openUrl, loadPlaylistJson and onSourceChanged. onSinglePage and the playlist-support
     * branch of setIndex read it without a null check.
     */
    private MediaItemInfo playlist;

    protected Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Read only by the playlist-support branch of getIndex. openUrl sets it to the start index and
     * onItemSelected keeps it current.
     */
    private int index = 0;

    public ServerPlaylistPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        // deviceInfo is kept only to choose the AirPlay delay. The connection manager is not
        // stored.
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
        // Posted to the main thread, where the playlist, a fresh controller and the playback-end
        // callback are set up in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playlist = mediaItemInfo;
                // Round-trips the item info through JSON so loadPlaylistJson can keep the raw
                // text. loadPlaylistJson then replaces the playlist assigned just above with its
                // own parsed copy.
                loadPlaylistJson(context, new Gson().toJson(mediaItemInfo));
                onPlaybackEnd();
            }
        });
    }

    @Override
    public ArrayList getQueue() {
        // Requires a controller from loadPlaylistJson. Each PlaylistItem becomes a VideoMediaItem
        // with empty description and type text, and a new list is built on every call.
        ArrayList<MediaItem> queue = new ArrayList<MediaItem>();
        ArrayList<PlaylistItem> playlistItems = controller.getPlaylistData().getPlaylist();

        for (PlaylistItem record : playlistItems) {
            queue.add(new VideoMediaItem(record.getSrc(), record.getPage(), record.getTitle(), record.getIndex(), record.getImage(), "", ""));
        }
        return queue;
    }

    @Override
    public void onSinglePage(String json) {
        // Counts each item the controller delivers, as onPageInfo and onPlaylistReady also do.
        MediaCounter.getInstance().increment();

        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        final PlaylistItem item = new Gson().fromJson(json, PlaylistItem.class);


        // The parsed item takes its page URL from the loaded playlist entry at getIndex(), so
        // playlist must be loaded and that index must be in range.
        item.setPage(playlist.getPlaylist().get(getIndex()).getPage());
        // AirPlay devices start the item after a 700 ms delay
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlayback(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
                }
            }, 700);
        } else {
            startPlayback(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
        }
    }

    @Override
    public void onPageInfo(final String url, final String pageUrl, final String title, final String imageUrl, final String description, final String videoTypeDisplayText) {
        MediaCounter.getInstance().increment();

        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        // AirPlay devices start the item after a 700 ms delay
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlayback(url, pageUrl, title, imageUrl, description, videoTypeDisplayText);
                }
            }, 700);
        } else {
            startPlayback(url, pageUrl, title, imageUrl, description, videoTypeDisplayText);
        }
    }


    private void startPlayback(String url, String pageUrl, String title, String imageUrl, String description, String videoTypeDisplayText) {
        try {
            // Both the item's index string and the selection index come from the controller's
            // current position, so a controller must exist.
            MediaItem item = new VideoMediaItem(url, pageUrl, title, String.valueOf(controller.getCurrentIndex()), imageUrl, description, videoTypeDisplayText);
            onItemSelected(item, controller.getCurrentIndex());

            // A false return is reported as error -1 with no player. That code falls into the
            // default branch of mediaPlayerDidFailed, which never touches the null player and
            // calls next() when the device lacks playlist support.
            if (!DeviceManager.getInstance().getPlayer().play(context, url, null, -1, title)) {
                mediaPlayerDidFailed(null, -1, "");
            }

        } catch (Exception e) {
            // Exceptions, including one from a missing controller, are printed and swallowed.
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationError(PlaylistController controller, String errorCode, String errorMessage) {
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        // In continuous mode the error first moves on to the next item. Any code other than 10000
        // is then shown as a toast and the method returns.
        if (controller.isContinuous()) {
            next();
            // errorCode must be a decimal string, since Integer.valueOf throws
            // NumberFormatException otherwise.
            if (Integer.valueOf(errorCode) != 10000) {
                Toast.makeText(context, errorCode + ":" + errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            // Error code 10000: the item's web page is shown instead of its source
            Toast.makeText(context, context.getResources().getString(R.string.error_msg_cant_get_source), Toast.LENGTH_SHORT).show();
            int index = controller.getCurrentIndex();
            PlaylistItem item = controller.getPlaylistData().getPlaylist().get(index);
            // The page URL serves as both source and page. The title gets the item's index
            // appended, for example "News 3", and the type defaults to "html" when the item has
            // none.
            MediaItem mediaItem = new VideoMediaItem(item.getPage(), item.getPage(), item.getTitle() + " " + item.getIndex(), String.valueOf(this.controller.getCurrentIndex()), item.getImage(), "", item.getType() == null ? "html" : item.getType());
            onItemSelected(mediaItem, controller.getCurrentIndex());
            StreamingHelper.startStandbyImage(context);
        } else {
            // Outside continuous mode the error only tells the callback that the items changed.
            onItemsChanged();
        }
    }

    @Override
    public void decreaseVolume() {
        DeviceManager.getInstance().getPlayer().decreaseVolume();
    }

    @Override
    public void onPlaylistReady(String mediaId) {
        MediaCounter.getInstance().increment();
        // Counts the ready playlist and relays it to the callback as onPlaybackEnd.
        onPlaybackEnd();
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
        // With playlist support this is the tracked index, or 0 before any playlist exists.
        // Otherwise it is the controller's position, or 0 before a controller exists.
        if (DeviceManager.getInstance().supportsPlaylist()) {
            return playlist != null ? index : 0;
        }
        return controller != null ? controller.getCurrentIndex() : 0;
    }

    @Override
    public void increaseVolume() {
        DeviceManager.getInstance().getPlayer().increaseVolume();
    }

    @Override
    public void setIndex(final int index) {
        // The playlist-support branch needs playlist to be loaded. The controller branch does
        // nothing without a controller.
        if (DeviceManager.getInstance().supportsPlaylist()) {
            playlist.setStart_index(index);
            DeviceManager.getInstance().getPlayer().playIndex(index);
        } else {
            if (controller != null) {
                controller.jumpTo(index);
            }
        }
    }

    @Override
    public MediaPlayerApi.State getState() {
        return DeviceManager.getInstance().getPlayer().getState();
    }

    @Override
    public void setPlaybackListener(ItemList itemList) {
    }

    @Override
    public void openUrl(String json) {
        // Unlike loadPlaylistJson, this loads the playlist onto the device instead of creating a
        // controller, and starts index at the playlist's start index.
        this.playlist = new Gson().fromJson(json, MediaItemInfo.class);
        playlist.setRawJson(json);
        playlist.setMediaPlayListListener(this);
        index = playlist.getStart_index();
        DeviceManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String message) {
        duration = -1;
        // Codes 1, 3, 4 and 6 stop the player and code 2 is ignored. Codes 5, 7 and all others
        // move to the next item through the controller when the device lacks playlist support.
        switch (errorCode) {
            case 1:
                mediaPlayerApi.stop();
                break;
            case 2:
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
            case 5:
                if (!DeviceManager.getInstance().supportsPlaylist()) {
                    next();
                }
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                if (!DeviceManager.getInstance().supportsPlaylist()) {
                    next();
                }
                break;
            default:
                if (!DeviceManager.getInstance().supportsPlaylist()) {
                    next();
                }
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
        duration = -1;
        switch (cause) {
            case REMOTE:
                // A remote stop in continuous mode shows the standby image and moves on. Without a
                // continuous controller, the stop is handed to DeviceManager.
                if (controller != null && controller.isContinuous()) {
                    StreamingHelper.startStandbyImage(context);
                    next();
                } else {
                    DeviceManager.getInstance().handleRemoteStop(context);
                }
                break;
            default:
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
        if (DeviceManager.getInstance().supportsPlaylist()) {
            // There is no wrap-around: at the last index nothing happens. Example with 5 entries:
            // index 4 equals size - 1, so the device is not told to advance.
            if (playlist != null && getIndex() != playlist.getPlaylist().size() - 1) {
                DeviceManager.getInstance().getPlayer().next();
            }
        } else {
            // Requires a controller, which is null before loadPlaylistJson and after release.
            controller.next();
        }
    }

    @Override
    public boolean pause() {
        return DeviceManager.getInstance().getPlayer().pause();
    }

    @Override
    public void previous() {
        if (DeviceManager.getInstance().supportsPlaylist()) {
            // Nothing happens at index 0, nor when no playlist is loaded, because getIndex then
            // returns 0.
            if (getIndex() != 0) {
                DeviceManager.getInstance().getPlayer().previous();
            }
        } else {
            controller.previous();
        }
    }

    @Override
    public void release() {
        DeviceManager.getInstance().getPlayer().removeStateListener(this);
        // With the controller dropped, next, previous and getQueue must not be called in
        // controller mode afterwards.
        controller = null;
        callback = null;
        listener = null;
    }

    @Override
    public boolean resume() {
        return DeviceManager.getInstance().getPlayer().resume();
    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        // Recording the index here keeps getIndex right in playlist-support mode after selections
        // made by startPlayback or onNavigationError.
        this.index = index;
        if (callback != null) {
            callback.onItemSelected(item, index);
        }
    }

    @Override
    public void seek(int i) {
        DeviceManager.getInstance().getPlayer().seek(i);
    }

    @Override
    public void stop() {
        DeviceManager.getInstance().getPlayer().stop();
    }

    public void loadPlaylistJson(Context context, String json) {
        playlist = new Gson().fromJson(json, MediaItemInfo.class);
        playlist.setRawJson(json);
        playlist.setMediaPlayListListener(this);

        // The factory receives this object, which implements PlaylistController.PlaylistListener,
        // along with the parsed playlist.
        controller = ControllerFactory.create(context, playlist, this);
    }
}
