/*
 * A bound service that owns the current PlaylistPlayer and passes its events on. setPlayer makes
 * the service the player's state and item listener, so every player event arrives here and goes to
 * each registered screen listener in the order they were added. Screens bind, reach the service
 * through LocalBinder, register listeners and drive playback through the control methods, which
 * forward to the player. releasePlayer swaps players. The volume-key receiver lives from onCreate
 * to onDestroy.
 */
package com.teltetix.iezvu.media;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.ezdisplay.helper.MediaControlReceiver;
import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.playlist.ItemList;
import app.playlist2.PlaylistCallback;
import app.playlist2.PlaylistPlayer;
import mediainfo.MediaItemInfo;

/**
 * The service that keeps a playlist playing on the device while the app's screens come and go;
 * its screens bind to it. It holds one player and tells every screen that listens what the player
 * and its list do. "Play mode" and "volume" here are the list's position, as the screens use them.
 */
public class MediaPlayListService extends Service implements MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback {
    /**
     * One binder is returned to every client. getService hands back the running service itself, so
     * clients call its methods directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write lists let a listener add or remove itself during a dispatch loop, because the
     * loop keeps iterating the snapshot it started with. Adding the same listener twice gets it
     * notified twice, and remove takes out one copy.
     */
    private final List<MediaPlayerApi.MediaPlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<PlaylistCallback> playListListeners = new CopyOnWriteArrayList<>();
    private PlaylistPlayer player;

    public class LocalBinder extends Binder {
        public MediaPlayListService getService() {
            return MediaPlayListService.this;
        }
    }

    /**
     * While the list plays, the phone's volume keys turn the device's volume (where its player has
     * one).
     */
    private final MediaControlReceiver volumeKeys = new MediaControlReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy, so the receiver is registered exactly while the
        // service exists.
        registerReceiver(volumeKeys, new IntentFilter(MediaControlReceiver.volumeChangedAction));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(volumeKeys);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public PlaylistPlayer getPlayer() {
        return player;
    }

    /**
     * player must not be null, since it is used at once. The previous player is not released here;
     * releasePlayer does that.
     */
    public void setPlayer(PlaylistPlayer player) {
        this.player = player;
        player.setStateListener(this);
        player.setMediaItemListener(this);
    }

    /**
     * Lets the current player go and takes the next one (none when null).
     */
    public void releasePlayer(PlaylistPlayer next) {
        if (player != null) {
            player.release();
        }
        // With next null, the service is left without a player, and the null-checking getters
        // below return their defaults.
        player = null;
        if (next != null) {
            setPlayer(next);
        }
    }

    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addPlayListListener(PlaylistCallback listener) {
        playListListeners.add(listener);
    }

    public void removePlayListListener(PlaylistCallback listener) {
        playListListeners.remove(listener);
    }

    /**
     * This method, like setPlayMode, playNext, playPrevious, pausePlayback, resumePlayback, seekTo
     * and the volume steps, needs a player set first.
     */
    public void setSource(String source) {
        player.openUrl(source);
    }

    /**
     * Returns the player's queue as a raw ArrayList. It is null, not empty, when no player is set.
     */
    public ArrayList getPlayList() {
        return player != null ? player.getQueue() : null;
    }

    /**
     * A null list or a missing player is ignored. Otherwise the list is wrapped in an ItemList and
     * given to the player's setPlaybackListener.
     */
    public void setPlayList(ArrayList list) {
        if (player != null && list != null) {
            player.setPlaybackListener(new ItemList(list));
        }
    }

    public MediaPlayerApi.State getPlaybackState() {
        // UNKNOWN stands for "no player".
        return player != null ? player.getState() : MediaPlayerApi.State.UNKNOWN;
    }

    public int getVolume() {
        // -1 when no player is set.
        return player != null ? player.getIndex() : -1;
    }

    public void setPlayMode(int index) {
        player.setIndex(index);
    }

    public void playNext() {
        player.next();
    }

    public void playPrevious() {
        player.previous();
    }

    public boolean pausePlayback() {
        return player.pause();
    }

    public boolean resumePlayback() {
        return player.resume();
    }

    /**
     * stopPlayback is the only control call that tolerates a missing player.
     */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    public void seekTo(int position) {
        player.seek(position);
    }

    public void increaseVolume() {
        player.increaseVolume();
    }

    public void decreaseVolume() {
        player.decreaseVolume();
    }

    public long getDuration() {
        // -1 means no player is set.
        return player != null ? player.getDuration() : -1;
    }

    /**
     * This and the four state callbacks after it forward each event unchanged, api included, to
     * every state listener.
     */
    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        for (MediaPlayerApi.MediaPlayerStateListener listener : stateListeners) {
            listener.mediaPlayerDidStart(api);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
        for (MediaPlayerApi.MediaPlayerStateListener listener : stateListeners) {
            listener.mediaPlayerDidStop(api, cause);
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
        for (MediaPlayerApi.MediaPlayerStateListener listener : stateListeners) {
            listener.mediaPlayerDidFailed(api, errorCode, message);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
        for (MediaPlayerApi.MediaPlayerStateListener listener : stateListeners) {
            listener.mediaPlayerTimeDidChange(api, time);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
        for (MediaPlayerApi.MediaPlayerStateListener listener : stateListeners) {
            listener.mediaPlayerDurationIsReady(api, duration);
        }
    }

    /**
     * Playlist events go to the separate playlist listener list, so a screen can follow items
     * without following playback state.
     */
    @Override
    public void onItemsChanged() {
        for (PlaylistCallback listener : playListListeners) {
            listener.onItemsChanged();
        }
    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        for (PlaylistCallback listener : playListListeners) {
            listener.onItemSelected(item, index);
        }
    }

    @Override
    public void onPlaybackEnd() {
        for (PlaylistCallback listener : playListListeners) {
            listener.onPlaybackEnd();
        }
    }

    @Override
    public void onSourceChanged(MediaItemInfo info) {
        for (PlaylistCallback listener : playListListeners) {
            listener.onSourceChanged(info);
        }
    }
}
