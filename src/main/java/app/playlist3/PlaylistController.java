/*
 * Shared state for stepping through one playlist: the data, the current index, the context and a
 * listener told about pages. Subclasses do the navigation by moving currentIndex. The bounds
 * helpers here read the list size on each call, so they follow changes made to the list.
 */
package app.playlist3;

import android.content.Context;

import java.util.List;

import mediainfo.MediaItemInfo;
import playlistitem.PlaylistItem;

// Controller for a single playlist.
public abstract class PlaylistController {
    protected MediaItemInfo playlistData;
    /**
     * Starts at the first entry.
     */
    protected int currentIndex = 0;

    protected Context context;
    protected PlaylistListener listener;

    public PlaylistController(Context context, MediaItemInfo playlistData, PlaylistListener playlistListener) {
        this.context = context;
        this.playlistData = playlistData;
        this.listener = playlistListener;
    }

    public MediaItemInfo getPlaylistData() {
        return playlistData;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public abstract void next();

    public abstract void jumpTo(int index);

    public abstract void previous();

    public String getStartIndexString() {
        return String.valueOf(playlistData.getStart_index());
    }

    /**
     * A null list counts as size 0.
     */
    protected int getPlaylistSize() {
        return playlistData.getPlaylist() != null ? playlistData.getPlaylist().size() : 0;
    }

    public boolean hasPlaylist() {
        List<PlaylistItem> items = playlistData.getPlaylist();
        return (items != null && items.size() != 0);
    }

    /**
     * With 3 items, this is true at indices 0 and 1; with no items, size minus one is -1, so it is
     * false at index 0.
     */
    public boolean hasNext() {
        return currentIndex < getPlaylistSize()-1;
    }

    /**
     * A list of items played one after another, not a single page.
     */
    public boolean isContinuous() {
        // Needs two or more items; a single entry or an empty list is not continuous.
        return getPlaylistSize() > 1;
    }

    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    public interface PlaylistListener {
        void onPageInfo(String category, String title, String image, String type, String src, String url);
        void onPlaylistReady(String playlistData);

        void onSinglePage(String playlistData);
        void onNavigationError(PlaylistController controller, String url, String message);
    }
}
