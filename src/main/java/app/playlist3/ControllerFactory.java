/*
 * Builds playlist controllers; create always returns an HtmlPlaylistController for the given
 * context, data and listener.
 */
package app.playlist3;

import android.content.Context;

import mediainfo.MediaItemInfo;

public abstract class ControllerFactory {
    public static final PlaylistController create(Context context, MediaItemInfo playlistData, PlaylistController.PlaylistListener listener) {
        return new HtmlPlaylistController(context, playlistData, listener);

    }


}
