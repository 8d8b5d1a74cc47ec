package com.fentarel.android.ob.activity;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * SystemClock.sleep that takes its time: Robolectric's paused clock returns at once and moves the
 * clock on, so the app's once-a-second loops (DroneService's timeout check) would race the clock
 * ahead of the stand-in drone's real heartbeats and the link monitor would report the drone lost.
 */
@Implements(SystemClock.class)
public class RealTimeSleep extends ShadowPausedSystemClock {
    /** The clock less the wall time, as last kept; lastClock tells a new test's reset clock. */
    private static long offset;
    private static long lastClock = Long.MAX_VALUE;

    @Implementation
    protected static void sleep(long millis) {
        keepUp();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        keepUp();
    }

    /**
     * Moves the clock on by the wall time passed, never back. Moving it to the end of each sleep
     * instead let a long sleep that began while the clock stood still jump it seconds ahead at
     * once, past the link monitor's 3 s between two heartbeats.
     */
    private static synchronized void keepUp() {
        long clock = SystemClock.uptimeMillis();
        long wall = System.nanoTime() / 1_000_000;
        if (clock < lastClock || clock - wall > offset) {
            offset = clock - wall; // a new test's clock, or one the test moved on itself
        } else if (wall + offset > clock) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wall + offset - clock));
        }
        lastClock = SystemClock.uptimeMillis();
    }
}
