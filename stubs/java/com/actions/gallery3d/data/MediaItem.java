package com.actions.gallery3d.data;

import android.net.Uri;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): one picture of the phone, with its content
 * address and how far it is turned.
 */
public class MediaItem extends MediaObject {
    private final Uri contentUri;
    private final int rotation;

    MediaItem(Path path, Uri contentUri, int rotation) {
        super(path);
        this.contentUri = contentUri;
        this.rotation = rotation;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public int getRotation() {
        return rotation;
    }
}
