package com.actions.gallery3d.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the phone's pictures, newest first, read from
 * the media store; its version goes up when reload finds them changed.
 */
public class MediaSet extends MediaObject {
    private final ContentResolver resolver;
    /**
     * Listeners are held strongly here, and one added twice is told twice, whereas Gallery3D's
     * MediaSet keeps them in a WeakHashMap.
     */
    private final List<ContentListener> listeners = new CopyOnWriteArrayList<>();
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            for (ContentListener listener : listeners) {
                listener.onContentDirty();
            }
        }
    };
    private ArrayList<MediaItem> items;
    private long dataVersion;

    MediaSet(Path path, ContentResolver resolver) {
        super(path);
        this.resolver = resolver;
        items = query();
    }

    private ArrayList<MediaItem> query() {
        ArrayList<MediaItem> result = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(images, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                result.add(new MediaItem(Path.fromString(getPath() + "/item/" + id), ContentUris.withAppendedId(images, id), cursor.getInt(1)));
            }
            cursor.close();
        }
        return result;
    }

    public int getMediaItemCount() {
        return items.size();
    }

    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<>(items.subList(start, Math.min(items.size(), start + count)));
    }

    MediaItem findItem(Path path) {
        for (MediaItem item : items) {
            if (item.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item's place, looked for first at the hint.
     */
    public int getIndexOfItem(Path path, int hint) {
        if (hint >= 0 && hint < items.size() && items.get(hint).getPath().equals(path)) {
            return hint;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each call queries the media store again and bumps the version only when the list of paths
     * differs; Gallery3D's local albums bump it only after their change notifier marks them dirty.
     */
    public long reload() {
        ArrayList<MediaItem> fresh = query();
        List<Path> before = new ArrayList<>();
        for (MediaItem item : items) {
            before.add(item.getPath());
        }
        List<Path> after = new ArrayList<>();
        for (MediaItem item : fresh) {
            after.add(item.getPath());
        }
        if (!before.equals(after)) {
            items = fresh;
            dataVersion++;
        }
        return dataVersion;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void addContentListener(ContentListener listener) {
        if (listeners.isEmpty()) {
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
        listeners.add(listener);
    }

    public void removeContentListener(ContentListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            resolver.unregisterContentObserver(observer);
        }
    }
}
