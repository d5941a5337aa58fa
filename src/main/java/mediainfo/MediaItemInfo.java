package mediainfo;

import java.util.ArrayList;

import app.playlist2.PlaylistCallback;
import playlistitem.PlaylistItem;

/**
 * A playlist as the maker's pages describe it in JSON (read with Gson): its items and the index to
 * start at. The JSON it came from and the player that listens to it are kept beside it, not in
 * it.
 */
public class MediaItemInfo {
    private ArrayList<PlaylistItem> playlist = new ArrayList<>();
    private int start_index;
    private transient String rawJson;
    private transient PlaylistCallback listener;

    public ArrayList<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public int getStart_index() {
        return start_index;
    }

    /**
     * A new start is a new source for the player that listens.
     */
    public void setStart_index(int startIndex) {
        this.start_index = startIndex;
        if (listener != null) {
            listener.onSourceChanged(this);
        }
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setMediaPlayListListener(PlaylistCallback listener) {
        this.listener = listener;
    }
}
