package playlistitem;

/**
 * One item of a playlist, as the maker's pages describe it in JSON (read with Gson).
 */
public class PlaylistItem {
    private String src;

    /**
     * The media URL.
     */
    public String getSrc() {
        return src;
    }
}
