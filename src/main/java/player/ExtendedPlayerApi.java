package player;

import android.content.Context;

import mediainfo.MediaItemInfo;

/**
 * A media player that also plays whole playlists, picks tracks, and has an extension mode.
 */
public interface ExtendedPlayerApi {
    boolean playMedia(Context context, MediaItemInfo mediaItemInfo);

    boolean selectTrack(int track);

    void startExtension();

    void stopExtension();
}
