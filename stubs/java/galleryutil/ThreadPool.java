package galleryutil;

/**
 * Stand-in for the Gallery3D engine's thread pool (not rebuilt), which the app's gallery hands to
 * the gallery's pages; the stand-in's pages load their small pictures on the screen's thread, so
 * it runs nothing.
 */
public class ThreadPool {
}
