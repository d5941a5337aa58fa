/*
 * Imitates the media store as a content provider over a static list of files plus in-memory
 * playlists and members. give registers the provider and fills the list. A file's id is its list
 * position plus one, so query, openFile and getType all map a URI's last segment back to a list
 * index. Playlists and members share one id counter, which insert raises and which delete and
 * update look up. All state is static and lasts until give sees a new application.
 */
package testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's media store, which Robolectric doesn't have: the files that a run gives the phone
 * (pictures, videos, audio), each a row of the store's tables and a file that its URI opens.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * The given files in order; a file's row id is its index plus one.
     */
    private static final List<File> files = new ArrayList<>();
    /**
     * The playlists, by id: their names, and their members (member id, playlist id, track id).
     */
    private static final java.util.Map<Long, String> playlists = new java.util.TreeMap<>();
    /**
     * Each entry is {member id, playlist id, track id}, where the track id is a file's row id.
     */
    private static final List<long[]> members = new ArrayList<>();
    /**
     * One counter for both playlist and member ids; give never resets it, so ids keep rising from
     * test to test.
     */
    private static long lastId;
    /**
     * The application that the current lists belong to.
     */
    private static Object phone;

    /**
     * Gives the phone these files, from now on (a test's phone starts with none).
     */
    public static void give(File... given) {
        // Robolectric makes a new application for each test, so a different one here means a new
        // test and the old files and playlists are dropped.
        if (phone != RuntimeEnvironment.getApplication()) {
            files.clear();
            playlists.clear();
            members.clear();
            phone = RuntimeEnvironment.getApplication();
        }
        for (File file : given) {
            files.add(file.getAbsoluteFile());
        }
        // Registered on every call, so media store URIs reach this provider in the current
        // application.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Type by extension only; anything not mp4, mp3 or png counts as JPEG, so "clip.MOV" gives
     * image/jpeg.
     */
    private static String mime(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Each table of the store lists the files of its kind (images, video, audio; "files" all),
     * in the columns asked for; an id in the URI picks one row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.contains("/playlists")) {
            return playlists(uri, projection);
        }
        // kind is a MIME prefix; the empty prefix, for the files table, matches every file.
        String kind = path.contains("/images/") ? "image/" : path.contains("/video/") ? "video/" : path.contains("/audio/") ? "audio/" : "";
        // Of the "files" table, a selection by MIME type picks that kind; every file has a type.
        if (selection != null && selection.contains("mime_type like '")) {
            // Takes the text after the 16 characters of "mime_type like '" up to the first % or
            // quote, so "mime_type like 'video/%'" gives "video/".
            kind = selection.substring(selection.indexOf("mime_type like '") + 16).split("[%']")[0];
        } else if (selection != null && selection.contains("mime_type IS NULL")) {
            // No file's type starts with "none", so this selection yields no rows.
            kind = "none";
        }
        // Without a projection, rows carry only the id and the path.
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The last segment counts as an id only when it is all digits; a table URI ends in a name
        // and lists every matching row.
        String id = uri.getLastPathSegment();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // An id of "2" keeps only files.get(1), and only if that file is of the asked kind.
            if (!mime(file).startsWith(kind) || (id != null && id.matches("\\d+") && Integer.parseInt(id) != i + 1)) {
                continue;
            }
            cursor.addRow(row(columns, i, i + 1));
        }
        return cursor;
    }

    /**
     * The playlists (id, name), or one playlist's members: their own id, then their track's columns.
     */
    private static Cursor playlists(Uri uri, String[] columns) {
        // The playlist list's rows are built by position, so the projection must be exactly id
        // then name or addRow throws.
        MatrixCursor cursor = new MatrixCursor(columns);
        if (uri.getPath().endsWith("/members")) {
            // In a path like /external/audio/playlists/5/members, segment 3 is the playlist id, 5.
            long playlist = Long.parseLong(uri.getPathSegments().get(3));
            for (long[] member : members) {
                if (member[1] == playlist) {
                    // A track id of 3 is files.get(2); the row's _ID is the member's own id, not
                    // the track's.
                    cursor.addRow(row(columns, (int) member[2] - 1, member[0]));
                }
            }
            return cursor;
        }
        for (java.util.Map.Entry<Long, String> playlist : playlists.entrySet()) {
            cursor.addRow(new Object[]{playlist.getKey(), playlist.getValue()});
        }
        return cursor;
    }

    /**
     * Builds files.get(i)'s row in the asked columns, with rowId placed in _ID.
     */
    private static Object[] row(String[] columns, int i, long rowId) {
        File file = files.get(i);
        Object[] row = new Object[columns.length];
        for (int c = 0; c < columns.length; c++) {
            switch (columns[c]) {
                case MediaStore.MediaColumns._ID: row[c] = rowId; break;
                case MediaStore.MediaColumns.DATA: row[c] = file.getPath(); break;
                case MediaStore.MediaColumns.MIME_TYPE: row[c] = mime(file); break;
                case MediaStore.MediaColumns.TITLE: case MediaStore.MediaColumns.DISPLAY_NAME: row[c] = file.getName(); break;
                case MediaStore.MediaColumns.SIZE: row[c] = file.length(); break;
                // Milliseconds divided down to seconds.
                case MediaStore.MediaColumns.DATE_ADDED: row[c] = file.lastModified() / 1000; break;
                // MediaStore's media type codes: 1 image, 3 video, 2 audio.
                case MediaStore.Files.FileColumns.MEDIA_TYPE: row[c] = mime(file).startsWith("image/") ? 1 : mime(file).startsWith("video/") ? 3 : 2; break;
                // Any other column reads 0.
                default: row[c] = 0;
            }
        }
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last segment must be a file's row id from 1 up; id 1 opens files.get(0), read-only
        // whatever the mode.
        int id = Integer.parseInt(uri.getLastPathSegment());
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return mime(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert takes the next id, whether it adds a playlist or a member.
        lastId++;
        if (uri.getPath().endsWith("/members")) {
            // Segment 3 of the members URI is the playlist id; AUDIO_ID must be present, since a
            // null Long cannot unbox.
            members.add(new long[]{lastId, Long.parseLong(uri.getPathSegments().get(3)), values.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID)});
        } else {
            playlists.put(lastId, values.getAsString(MediaStore.Audio.Playlists.NAME));
        }
        // The URI inserted into, with the new id appended.
        return android.content.ContentUris.withAppendedId(uri, lastId);
    }

    /**
     * A playlist, or a member of one, by its id.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = Long.parseLong(uri.getLastPathSegment());
        // Members are tried first; ids come from one counter, so an id matches at most one member
        // or one playlist.
        return members.removeIf(member -> member[0] == id) || playlists.remove(id) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = Long.parseLong(uri.getLastPathSegment());
        // Only renames an existing playlist; an unknown id, or a member's id, changes nothing and
        // returns 0.
        return playlists.replace(id, values.getAsString(MediaStore.Audio.Playlists.NAME)) != null ? 1 : 0;
    }
}
