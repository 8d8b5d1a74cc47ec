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
 * The clock is moved on to the sleeper's wake-up time only: threads sleeping at the same time
 * move it as far as the last of them wakes, not by the sum of their sleeps.
 */
@Implements(SystemClock.class)
public class RealTimeSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        long wakeUp = SystemClock.uptimeMillis() + millis;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        synchronized (RealTimeSleep.class) {
            long behind = wakeUp - SystemClock.uptimeMillis();
            if (behind > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            }
        }
    }
}
