/*
 * Receives values from ControlDispatcher; valid is the dispatcher's enabled flag (raw when true,
 * converted when false), and -1 marks unset.
 */
package com.fentarel.android.ob.control;

public interface ControlListener {
    void onThrottleChanged(boolean valid, float throttle);
    void onRockerChanged(boolean valid, float magnitude, float z);
    void onDistanceChanged(boolean valid, float distance);
    void onSignalChanged(int strength);
    void onLevelChanged(int strength);
    void onPitchChanged(int pitch);
    void onModeChanged(int mode);
}
