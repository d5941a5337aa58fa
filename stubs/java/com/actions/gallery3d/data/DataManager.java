package com.actions.gallery3d.data;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): finds the phone's pictures by path. There is
 * one set, all pictures ("/local/image"); a picture is "/local/image/item/ID".
 */
public class DataManager {
    private static final String TOP_SET = "/local/image";
    private final Context context;
    private MediaSet topSet;
    private boolean paused;

    public DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The set that holds what typeBits asks for; only pictures are kept here.
     */
    public String getTopSetPath(int typeBits) {
        return TOP_SET;
    }

    /**
     * The path is ignored, and every call after the first rereads the set unless paused; the
     * engine's DataManager looks the path up without rereading.
     */
    public synchronized MediaSet getMediaSet(String path) {
        if (topSet == null) {
            topSet = new MediaSet(Path.fromString(TOP_SET), context.getContentResolver());
        } else if (!paused) {
            topSet.reload();
        }
        return topSet;
    }

    public MediaObject getMediaObject(Path path) {
        return getMediaSet(TOP_SET).findItem(path);
    }

    /**
     * The path of a picture given by its media store address, or null for any other address.
     */
    public Path findPathByUri(Uri uri, String mimeType) {
        String images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
        if (uri == null || !uri.toString().startsWith(images + "/")) {
            return null;
        }
        return Path.fromString(TOP_SET + "/item/" + uri.getLastPathSegment());
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
