package com.actions.gallery3d.data;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): something that can let its memory go.
 */
public interface Releasable {
    void release();
}
