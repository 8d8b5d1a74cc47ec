package com.fentarel.android.ob.activity;

/**
 * Holds the flight screen's drone callback: the display unit changed (0 metres, 1 feet). It is
 * the listener the "more" settings page asks its host for.
 */
public interface DroneMonitor {
    interface DroneCallback extends MoreSettingsFragment.OnUnitChangeListener {
        void onUnitChanged(int unit);
    }
}
