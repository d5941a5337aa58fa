/*
 * Declares a playlist player's operations: opening a URL, moving through an indexed queue,
 * transport and volume control, seeking and release, and setters for the item, state and playback
 * listeners.
 */
package app.playlist2;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import java.util.ArrayList;

import app.playlist.ItemList;

public interface PlaylistPlayer {
    boolean isReady();

    void setMediaItemListener(PlaylistCallback PlaylistCallback);

    void setStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener);

    void openUrl(String str);

    void setPlaybackListener(ItemList ItemList);

    MediaPlayerApi.State getState();

    int getIndex();

    void setIndex(int i);

    void next();

    void previous();

    ArrayList getQueue();

    boolean resume();

    boolean pause();

    void increaseVolume();

    void decreaseVolume();

    void stop();

    void release();

    void seek(int i);

    long getDuration();
}
