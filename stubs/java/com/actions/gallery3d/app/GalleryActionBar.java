package com.actions.gallery3d.app;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the gallery's own action bar, which the
 * stand-in gallery doesn't show.
 */
public class GalleryActionBar {
    public GalleryActionBar(AbstractGalleryActivityInterface activity) {
    }

    public void onConfigurationChanged() {
    }
}
