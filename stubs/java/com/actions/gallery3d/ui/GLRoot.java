package com.actions.gallery3d.ui;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the view that the gallery's pages draw in,
 * held while a page changes.
 */
public interface GLRoot {
    void lockRenderThread();

    void unlockRenderThread();
}
