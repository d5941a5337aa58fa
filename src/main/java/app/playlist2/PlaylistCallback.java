/*
 * Receives notices from a playlist when its items change, an item is selected, playback ends, or
 * the source changes.
 */
package app.playlist2;

import com.teltetix.media.item.MediaItem;

import mediainfo.MediaItemInfo;

public interface PlaylistCallback {
    void onItemsChanged();

    void onItemSelected(MediaItem mediaItem, int i);

    void onPlaybackEnd();

    void onSourceChanged(MediaItemInfo mediaItemInfo);
}
