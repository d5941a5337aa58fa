/*
 * Holds one playlist entry's fields as plain text. Only the page and the captions can be set after
 * parsing; the rest are only read.
 */
package playlistitem;

import java.util.List;

import app.mediaitem.CaptionItem;

/**
 * One item of a playlist, as the maker's pages describe it in JSON (read with Gson): its media,
 * title, picture, place in the list, the page it came from, its type and its subtitles.
 */
public class PlaylistItem {
    private String src;
    private String title;
    private String image;
    /**
     * The place in the list is kept as text, as it stands in the JSON, not as a number.
     */
    private String index;
    private String page;
    private String type;
    private List<CaptionItem> captions;

    /**
     * The media URL.
     */
    public String getSrc() {
        return src;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getIndex() {
        return index;
    }

    public String getPage() {
        return page;
    }

    /**
     * Lets a caller fill in or replace the page once the item exists.
     */
    public void setPage(String page) {
        this.page = page;
    }

    public String getType() {
        return type;
    }

    public void setCaptions(List<CaptionItem> captions) {
        this.captions = captions;
    }
}
