package playlist;

import com.teltetix.media.item.MediaItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Writes a playlist in the JSON that MediaItemInfo reads: its items (media items, or plain URLs)
 * and the index to start at.
 */
public final class PlaylistJson {
    private PlaylistJson() {
    }

    public static String toJson(List items, int startIndex) {
        try {
            JSONArray playlist = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                JSONObject entry = new JSONObject().put("index", String.valueOf(i));
                if (item instanceof MediaItem) {
                    MediaItem media = (MediaItem) item;
                    entry.put("src", media.getSrc()).put("title", media.getTitle()).put("image", media.getThumbnail());
                } else {
                    entry.put("src", String.valueOf(item));
                }
                playlist.put(entry);
            }
            return new JSONObject().put("start_index", startIndex).put("playlist", playlist).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
