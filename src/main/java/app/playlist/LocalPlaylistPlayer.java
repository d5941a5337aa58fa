/*
 * Plays a locally held list of media items on the device player that DeviceManager shares, keeps
 * its own position in index, and relays player state events to one state listener and item events
 * to one PlaylistCallback. setPlaybackListener must supply the ItemList before setIndex, next or
 * previous can do anything. setIndex then either hands a whole playlist to a device that
 * supportsPlaylist or plays single items one at a time. next and previous move index with
 * wrap-around and reach the device through setIndex or through the player's own next and previous.
 * Failures and remote stops call next, so the list can advance on its own when the device lacks
 * playlist support.
 */
package app.playlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.google.gson.Gson;

import java.util.ArrayList;

import mediainfo.MediaItemInfo;
import playlist.PlaylistJson;
import device.DeviceManager;
import app.playlist2.PlaylistCallback;
import app.playlist2.PlaylistPlayer;

public class LocalPlaylistPlayer implements PlaylistPlayer, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback {
    private MediaPlayerApi.MediaPlayerStateListener listener;
    private ItemList itemList;
    /**
     * Stays -1 until the player reports a duration, and is set back to -1 on every failure.
     */
    private long duration = -1;
    private PlaylistCallback callback;
    private MediaItemInfo playlist;
    /**
     * Assigned nowhere else in this class, so next and previous always take the wrap-around
     * branch.
     */
    private boolean loop = true;
    /**
     * -1 means no item has been chosen yet. From there, next moves to 0 and previous wraps from -2
     * to the last item.
     */
    private int index = -1;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private Context context;


    /**
     * The device player is fetched from DeviceManager on each call rather than kept, and this
     * object stays registered for its state events until release. deviceInfo and connectionManager
     * are not stored.
     */
    public LocalPlaylistPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        DeviceManager.getInstance().getPlayer().addStateListener(this);
    }


    @Override
    public void onPlaybackEnd() {

    }

    @Override
    public void onSourceChanged(MediaItemInfo mediaItemInfo) {

    }

    @Override
    public ArrayList getQueue() {
        // Returns null, not an empty list, when no list has been set. The skip checks in
        // mediaPlayerDidFailed test for this null before reading the size.
        if (itemList == null) {
            return null;
        }
        return itemList.getItems();
    }

    @Override
    public void decreaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().decreaseVolume();
        }
    }

    public ItemList getItemList() {
        return itemList;
    }

    @Override
    public boolean isReady() {
        return false;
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
        return index;
    }

    @Override
    public void increaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().increaseVolume();
        }
    }

    @Override
    public void setIndex(final int position) {
        index = position;
        if (getItemList() != null && getItemList().size() != 0) {
            if (DeviceManager.getInstance().getPlayer() != null) {
                // A device that supportsPlaylist gets the list as one playlist. Otherwise the
                // current item is stopped and the chosen item's source is played directly.
                if (DeviceManager.getInstance().supportsPlaylist()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onItemSelected((MediaItem) getItemList().getItem(index), index);

                            // Without a loaded playlist one is built from the queue and sent to the device
                            if (playlist == null) {
                                String url = PlaylistJson.toJson(getQueue(), index);
                                openUrl(url);
                            } else {
                                // Once openUrl has stored a playlist, later selections only move
                                // the device's position. playIndex uses the captured position,
                                // while start_index uses the field.
                                playlist.setStart_index(index);
                                DeviceManager.getInstance().getPlayer().playIndex(position);
                            }
                        }
                    }, 700);

                    return;
                }
                // Only a playing or paused player is stopped. Other states go straight to the
                // delayed play.
                if (DeviceManager.getInstance().getPlayer().getState() == MediaPlayerApi.State.PLAYING || DeviceManager.getInstance().getPlayer().getState() == MediaPlayerApi.State.PAUSED) {
                    DeviceManager.getInstance().getPlayer().stop();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onItemSelected((MediaItem) getItemList().getItem(index), index);

                        MediaItem item = (MediaItem) getItemList().getItem(index);

                        try {
                            // Passes no extra data and a start position of 0. An exception from
                            // the device is printed and not rethrown, and the selection callback
                            // has already fired by then.
                            DeviceManager.getInstance().getPlayer().play(context, item.getSrc(), null, 0, item.getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 700);
            }
        }

    }

    @Override
    public MediaPlayerApi.State getState() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }

    /**
     * Replaces the list without resetting index, so the old position carries over until the next
     * setIndex, next or previous.
     */
    @Override
    public void setPlaybackListener(ItemList itemList) {
        this.itemList = itemList;
        onPlaybackEnd();
    }

    @Override
    public void openUrl(String json) {
        // Keeping the parsed playlist switches later setIndex calls from building and loading a
        // new playlist to only calling playIndex.
        this.playlist = new Gson().fromJson(json, MediaItemInfo.class);
        playlist.setMediaPlayListListener(this);
        DeviceManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String message) {
        duration = -1;
        // Codes 3, 4 and 6 stop the player and code 2 is ignored. Codes 5, 7 and every other code
        // try to skip to the next item.
        switch (errorCode) {
            case 2:
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 5:
                // Auto-skip on a failure happens only for a local list with more than one item.
                // With one item, skipping would retry the same failing item forever. getQueue
                // returns null when no list is set, and then nothing is skipped.
                if (!DeviceManager.getInstance().supportsPlaylist() && getQueue() != null && getQueue().size() > 1) {
                    next();
                }
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                if (!DeviceManager.getInstance().supportsPlaylist() && getQueue() != null && getQueue().size() > 1) {
                    next();
                }
                break;
            default:
                if (!DeviceManager.getInstance().supportsPlaylist() && getQueue() != null && getQueue().size() > 1) {
                    next();
                }
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
        }

        // The listener hears of every failure, after any stop or skip above has been issued.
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
        // A REMOTE stop advances the local list only when the device has no playlist support.
        // Other causes only reach the listener.
        switch (cause) {
            case REMOTE:
                if (!DeviceManager.getInstance().supportsPlaylist()) {
                    next();
                }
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
        // Needs a list from setPlaybackListener, because getItemList() is used without a null
        // check. Example with 3 items: index 2 becomes 3, which is past the end, so it wraps to 0.
        index++;

        if (index >= getItemList().size()) {
            if (loop) {
                index = 0;
                // With playlist support the device is told to step forward while index tracks the
                // position locally. Without it, setIndex plays the item.
                if (DeviceManager.getInstance().supportsPlaylist()) {
                    DeviceManager.getInstance().getPlayer().next();
                } else {
                    setIndex(index);
                }
            } else {
                index--;
                callback.onItemsChanged();
            }

        } else {
            if (DeviceManager.getInstance().supportsPlaylist()) {
                DeviceManager.getInstance().getPlayer().next();
            } else {
                setIndex(index);
            }
        }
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
        // temp lets the no-loop branch restore the old position. Example with 3 items: index 0
        // becomes -1, which wraps to 2.
        int temp = index;
        index--;
        if (index < 0) {
            if (loop) {
                index = getItemList().size() - 1;
                if (DeviceManager.getInstance().supportsPlaylist()) {
                    DeviceManager.getInstance().getPlayer().previous();
                } else {
                    setIndex(index);
                }
            } else {
                index = temp;
                callback.onItemsChanged();
            }

        } else {
            if (DeviceManager.getInstance().supportsPlaylist()) {
                DeviceManager.getInstance().getPlayer().previous();
            } else {
                setIndex(index);
            }
        }
    }

    @Override
    public void release() {
        // Sends a REMOTE stop to the listener before detaching. Nothing is sent if no state
        // listener was set.
        if (listener != null) {
            listener.mediaPlayerDidStop(null, MediaPlayerApi.Cause.REMOTE);
        }
        // After this, no more device events arrive, and item or state events are no longer
        // forwarded.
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
