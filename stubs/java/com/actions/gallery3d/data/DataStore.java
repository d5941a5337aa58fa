package com.actions.gallery3d.data;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the gallery's memory caches of pictures,
 * emptied when the gallery pauses.
 */
public final class DataStore {
    private static final Cache ALBUM_CACHE = new Cache(4);
    private static final Cache BITMAP_CACHE = new Cache(64);
    private static final Cache TILE_CACHE = new Cache(16);

    private DataStore() {
    }

    public static Cache getAlbumCache() {
        return ALBUM_CACHE;
    }

    public static Cache getBitmapCache() {
        return BITMAP_CACHE;
    }

    public static Cache getTileCache() {
        return TILE_CACHE;
    }

    /**
     * Pictures by name, the least used going first when it is full.
     */
    public static class Cache extends LruCache<String, Bitmap> implements Releasable {
        Cache(int size) {
            super(size);
        }

        @Override
        public void release() {
            evictAll();
        }
    }
}
