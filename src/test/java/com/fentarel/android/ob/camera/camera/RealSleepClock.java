package com.fentarel.android.ob.camera.camera;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock whose sleep waits as on a device. Robolectric's own sleep moves the shared clock on
 * at once, so the app's background loops that sleep between polls run the clock ahead of the
 * drone's heartbeats and the link watch declares the link lost between two of them.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
