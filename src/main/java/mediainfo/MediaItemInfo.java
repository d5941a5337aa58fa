package mediainfo;

import java.util.ArrayList;
import java.util.List;

import playlistitem.PlaylistItem;

/**
 * A playlist as the maker's pages describe it in JSON (read with Gson): its items.
 */
public class MediaItemInfo {
    private List<PlaylistItem> playlist = new ArrayList<>();

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }
}
