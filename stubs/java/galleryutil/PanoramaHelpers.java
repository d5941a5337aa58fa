package galleryutil;

import android.app.Activity;

/**
 * Stand-in for the Gallery3D engine's panorama support (not rebuilt): the stand-in gallery has no
 * panoramas to show.
 */
public final class PanoramaHelpers {
    private PanoramaHelpers() {
    }

    public static class PanoramaViewHelper {
        public PanoramaViewHelper(Activity activity) {
        }

        public void init() {
        }

        public void start() {
        }

        public void stop() {
        }
    }
}
