/*
 * Lets a test wait in real time while advancing the paused main looper in step.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * The app's main thread under Robolectric, whose looper runs only when a test lets it.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Lets the main looper run for this long, in real time, while the stand-ins and the app's
     * other threads work too.
     */
    public static void work(long millis) throws InterruptedException {
        // Each 50 ms of real sleep is matched by 50 ms of looper time, so delayed messages fall
        // due at about the real pace; work(120) runs three steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
