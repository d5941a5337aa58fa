package app.playlist3;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mediainfo.MediaItemInfo;
import playlistitem.PlaylistItem;
import webvideo.WebVideoSourceHelper;

/**
 * Loads each playlist item as a web page through WebVideoSourceHelper. A page that yields several
 * entries is spliced into the playlist in its place.
 */
public class HtmlPlaylistController extends PlaylistController {

    public HtmlPlaylistController(Context context, MediaItemInfo playlistData, PlaylistListener listener) {
        super(context, playlistData, listener);
    }

    @Override
    public void next() {
        if (hasNext()) {
            currentIndex++;
            loadCurrentPage();
        }
    }

    @Override
    public void jumpTo(int index) {
        if (hasPlaylist()) {
            // Out-of-range indexes are ignored and nothing is reported.
            if (index >= 0 && index < getPlaylistSize()) {
                currentIndex = index;
                loadCurrentPage();
            }
        } else {
            // no playlist, only index 0 is loaded
            List<PlaylistItem> items = playlistData.getPlaylist();
            if (index == 0 && items != null && !items.isEmpty()) {
                loadCurrentPage();
            }
        }
    }

    @Override
    public void previous() {
        if (hasPrevious()) {
            currentIndex--;
            loadCurrentPage();
        }
    }

    protected void loadCurrentPage() {
        // load the page
        List<PlaylistItem> items = playlistData.getPlaylist();
        // The item is picked on the calling thread, so a later index change does not alter which
        // page this load submits.
        final PlaylistItem item = items.get(currentIndex);
        // Posting means the helper is driven on the main thread. The submit runs later even when
        // the caller is already on it.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final WebVideoSourceHelper sourceHelper =
                        WebVideoSourceHelper.getInstance(context.getApplicationContext());
                // getInstance returns a shared helper, so this callback replaces any set by an
                // earlier load.
                sourceHelper.setResultCallback(new WebVideoSourceHelper.MediaCallback() {
                    @Override
                    public void onStream(String category, String title, String image, String type, String streamURL, String resource) {
                        listener.onPageInfo(category, title, image, type, streamURL, resource);
                    }

                    @Override
                    public void onSuccess(String playlist) {
                        // check if the playlist has more than one entry
                        try {
                            JSONObject playlistObj = new JSONObject(playlist);
                            JSONArray playlistArr = playlistObj.optJSONArray("playlist");
                            // A missing or one-entry playlist is reported as a single page and
                            // leaves our list unchanged.
                            if (playlistArr != null && playlistArr.length() > 1) {
                                // Merge first so the listener is told only after the list is
                                // expanded. Where this page is still the current one, the merge
                                // also starts loading the first new entry.
                                mergePlaylist(playlistObj, item);
                                listener.onPlaylistReady(playlist);
                            } else {
                                listener.onSinglePage(playlist);
                            }
                        } catch (JSONException exc) {
                            // Malformed JSON is only logged. The listener gets no callback for
                            // this page.
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String resource, String description) {
                        listener.onNavigationError(HtmlPlaylistController.this, resource, description);
                    }
                });
                // The type defaults to html when the item has none. The page URL is passed both
                // first and last.
                sourceHelper.submitSource(item.getPage(), item.getTitle(), item.getImage(), item.getType() == null ? "html" : item.getType(), item.getSrc(), item.getPage());
            }
        });
    }

    /**
     * Replaces the loaded entry with the incoming entries; where it is the current one, the first
     * of them is loaded. Example: [A,B,C] at index 1 with incoming [X,Y] becomes [A,X,Y,C], the
     * index stays 1, and X is loaded. Where the user moved past the loaded entry meanwhile, the
     * index follows the current entry, which is loading already.
     */
    public void mergePlaylist(JSONObject playlist, PlaylistItem item) {
        Gson gson = new Gson();
        MediaItemInfo incomingPlaylistData = gson.fromJson(playlist.toString(), MediaItemInfo.class);
        List<PlaylistItem> incomingPlaylist = incomingPlaylistData.getPlaylist();
        List<PlaylistItem> ourPlaylist = playlistData.getPlaylist();
        int index = ourPlaylist.indexOf(item);
        // Remove, then insert at the same index, so later items shift behind the new entries.
        ourPlaylist.remove(index);
        ourPlaylist.addAll(index, incomingPlaylist);

        if (index < currentIndex) {
            currentIndex += incomingPlaylist.size() - 1;
        } else if (index == currentIndex) {
            loadCurrentPage();
        }
    }
}
