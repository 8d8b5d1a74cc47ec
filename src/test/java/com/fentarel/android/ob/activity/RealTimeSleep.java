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
    @Implementation
    protected static void sleep(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // to the end of this sleep, not millis past now: threads sleeping side by side would
        // otherwise each add their time and the clock would run ahead of the drone's heartbeats
        long behind = end - SystemClock.uptimeMillis();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
    }
}
