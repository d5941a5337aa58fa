package galleryutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Gallery3D engine's thread pool (not rebuilt): where the gallery loads its
 * pictures away from the screen's thread.
 */
public class ThreadPool {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public void submit(Runnable job) {
        executor.submit(job);
    }
}
