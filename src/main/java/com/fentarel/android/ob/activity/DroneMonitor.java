package com.fentarel.android.ob.activity;

/**
 * Holds the flight screen's drone callback: the display unit changed (0 metres, 1 feet) and the
 * reply to a one-off request (result code 200 or 80002, and the value read).
 */
public interface DroneMonitor {
    interface DroneCallback {
        void onUnitChanged(int unit);

        void onResult(int result, int value);
    }
}
