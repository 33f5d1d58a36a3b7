package com.caltania.cmod.widget.gpu;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Computes a load percentage from cumulative counters sampled over a sliding time window:
 * the growth of the first counter divided by the growth of the second counter across the window.
 * Reporting starts only once the third counter has been seen advancing.
 */
final class MemstoreLoad {
    // Accumulated second-counter growth after which the sampler gives up waiting for the third counter.
    static final long GIVE_UP_SAMPLES = 5000;

    private final long windowMs;
    private boolean working;       // third counter has been seen advancing
    private boolean failed;        // sampler has given up
    private Integer last;
    private long waited;           // second-counter growth accumulated while not yet working
    private final ArrayDeque<long[]> history = new ArrayDeque<>(); // {timeMs, stats[0], stats[1], stats[2]}

    MemstoreLoad(long windowMs) {
        this.windowMs = windowMs;
    }

    boolean working() {
        return working;
    }

    boolean failed() {
        return failed;
    }

    /** Percentage for this sample; the previous value when the second counter did not grow; null before reporting starts. */
    Integer percent(long nowMs, long[] stats) {
        if (failed || stats == null || stats.length < 3) {
            return null;
        }
        // Read before appending, so this is the prior sample and stays null on the first call
        // after construction or pause.
        long[] previous = history.peekLast();
        history.addLast(new long[]{nowMs, stats[0], stats[1], stats[2]});
        // Keep at least two samples and drop the oldest while the next one still spans the window.
        while (history.size() > 2 && nowMs - secondOldest()[0] >= windowMs) {
            history.removeFirst();
        }
        if (previous == null) {
            return null;
        }
        long stepDelta = stats[1] - previous[2];
        if (stepDelta <= 0) {
            return last;
        }
        if (!working) {
            if (stats[2] <= previous[3]) {
                // Growth counts toward giving up only while waiting.
                if ((waited += stepDelta) >= GIVE_UP_SAMPLES) {
                    failed = true;
                }
                return null;
            }
            working = true; // the third counter has advanced
        }
        long[] oldest = history.peekFirst();
        long windowDelta = stats[1] - oldest[2];
        if (windowDelta <= 0) {
            return last;
        }
        // Share of second-counter growth that the first counter made across the window; 30 over
        // 120 gives 25.
        long percent = (stats[0] - oldest[1]) * 100 / windowDelta;
        // Clamped to 0..100, including negative growth.
        last = (int) Math.max(0, Math.min(100, percent));
        return last;
    }

    void pause() {
        // Clearing history makes the next sample start fresh instead of spanning the pause;
        // working and waited persist.
        history.clear();
        last = null;
    }

    private long[] secondOldest() {
        Iterator<long[]> iterator = history.iterator();
        // Only called with more than two samples, so both next() calls succeed.
        iterator.next();
        return iterator.next();
    }
}
