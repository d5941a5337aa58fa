package com.actions.gallery3d.data;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): told when a set's pictures changed.
 */
public interface ContentListener {
    void onContentDirty();
}
