package com.fentarel.android.ob.activity;

/**
 * Holds the flight screen's drone callback: the display unit changed (0 metres, 1 feet).
 */
public interface DroneMonitor {
    interface DroneCallback {
        void onUnitChanged(int unit);
    }
}
