package m4;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SubMenu;

import com.teltetix.mitenor.R;

/**
 * The phone's tracks and playlists in the media store, as the music lists read them.
 */
public class MediaStoreHelper {
    /**
     * The track list reads these by position: 0 id, 1 title, 2 data, 3 artist, 4 size, 5 album.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM};
    /**
     * A playlist's tracks by position: 0 member id, 1 title, 2 data, 3 artist, 4 album, 5 size.
     */
    private static final String[] MEMBER_COLUMNS = {MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE};
    private static final String[] PLAYLIST_COLUMNS = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

    public static void queryTracks(AsyncQueryHandler handler) {
        handler.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
    }

    public static void queryPlaylists(Context context, AsyncQueryHandler handler, String selection) {
        handler.startQuery(0, null, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_COLUMNS,
                selection, null, MediaStore.Audio.Playlists.NAME);
    }

    public static Cursor queryPlaylistMembers(Context context, long playlistId) {
        return context.getContentResolver().query(membersOf(playlistId), MEMBER_COLUMNS, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    /**
     * Adds the tracks at the playlist's end.
     */
    public static void addToPlaylist(Context context, long[] trackIds, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        int order = 0;
        Cursor members = queryPlaylistMembers(context, playlistId);
        if (members != null) {
            order = members.getCount();
            members.close();
        }
        for (long trackId : trackIds) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            resolver.insert(membersOf(playlistId), values);
        }
    }

    /**
     * A new playlist (item 2), then each playlist (item 3), whose intent names the track and the
     * playlist.
     */
    public static void makePlaylistMenu(Context context, SubMenu menu, int group, long trackId) {
        menu.add(group, 2, 0, R.string.new_playlist);
        Cursor playlists = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PLAYLIST_COLUMNS, null, null, MediaStore.Audio.Playlists.NAME);
        if (playlists == null) {
            return;
        }
        while (playlists.moveToNext()) {
            Intent intent = new Intent().putExtra("music.id.intentkey", trackId).putExtra("playlist", playlists.getLong(0));
            menu.add(group, 3, 0, playlists.getString(1)).setIntent(intent);
        }
        playlists.close();
    }

    private static Uri membersOf(long playlistId) {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }
}
