/*
 * Adds up the milliseconds of start/stop laps on the elapsed-realtime clock and keeps a count of
 * them; the clock goes on counting during deep sleep.
 */
package app.util;

import android.os.SystemClock;

/**
 * Times a repeated step: each start..stop adds to the total, and the average is over the laps
 * since the last reset.
 */
public class Stopwatch {
    /**
     * A value of -1 means no lap is running; the clock never reads negative.
     */
    private long startedAt = -1;
    private long total;
    private int laps;

    public void start() {
        // Calling start twice restarts the lap and drops the earlier start time.
        startedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the lap begun by start(); without a start it does nothing.
     */
    public void stop() {
        if (startedAt >= 0) {
            total += SystemClock.elapsedRealtime() - startedAt;
            laps++;
            startedAt = -1;
        }
    }

    public void reset() {
        startedAt = -1;
        total = 0;
        laps = 0;
    }

    /**
     * The average lap in milliseconds, or 0 before the first lap.
     */
    public long getAverageTime() {
        // Integer division: a total of 250 ms over 3 laps gives 83.
        return laps == 0 ? 0 : total / laps;
    }
}
