/*
 * Filters control readings through seven change-tracking states and reports them to a
 * ControlListener. Each state's enabled flag marks a pending change: an update sets it when the
 * reading moves enough, and a dispatch clears it after sending. Rocker, throttle and the two
 * strength states are sent by a runnable that reposts itself every 100 ms on the main looper.
 * Location, gimbal and mode are sent at once from their update methods. resetAll puts -1 back
 * everywhere and force-sends all seven values.
 */
package com.fentarel.android.ob.control;

import android.os.Handler;
import android.os.Looper;

import com.fentarel.android.ob.control.state.BucketState;
import com.fentarel.android.ob.control.state.FloatState;
import com.fentarel.android.ob.control.state.IndexState;
import com.fentarel.android.ob.control.state.IntState;
import com.fentarel.android.ob.control.state.LevelState;
import com.fentarel.android.ob.control.state.LocationState;
import com.fentarel.android.ob.control.state.Vector3State;

public class ControlDispatcher {
    private ControlListener listener;
    private boolean enabled;
    private Handler handler;
    private Vector3State rockerState;
    private FloatState throttleState;
    private IndexState yawState;
    private BucketState pitchState;
    private LocationState locationState;
    private IntState gimbalState;
    private LevelState modeState;
    private Runnable pollRunnable;

    public ControlDispatcher(ControlListener l) {
        handler = new Handler(Looper.getMainLooper());
        rockerState = new Vector3State();
        throttleState = new FloatState();
        yawState = new IndexState();
        pitchState = new BucketState();
        locationState = new LocationState();
        gimbalState = new IntState();
        modeState = new LevelState();
        // Reposts itself after each run, so once posted it fires about every 100 ms on the main
        // thread until removeCallbacks drops the pending post.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                dispatchChanges(false);
                handler.postDelayed(this, 100);
            }
        };
        listener = l;
    }

    public void setPollingMode(int controlMode) {
        // 0 stops polling, 1 and 2 restart it; every mode resets all states
        switch (controlMode) {
            case 0:
                stopPolling();
                resetAll();
                break;
            case 1:
            case 2:
                resetAll();
                startPolling();
                break;
            default:
                break;
        }
    }

    /**
     * Read at each dispatch. True sends the raw getters and passes true as the valid argument,
     * while false sends the metersToFeet-converted rocker, throttle and distance values. Changing
     * it sends nothing by itself; the next dispatch of each value picks it up.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void startPolling() {
        // Removing first keeps a repeated call from starting a second self-reposting chain that
        // would poll twice as often.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    private void stopPolling() {
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * The arguments land in the state's x, y and z in that order. So leftRightDegree is what getZ
     * and getConvertedZ later report, and all three count toward the magnitude.
     */
    public void updateRocker(float magnitude, float z, float leftRightDegree) {
        rockerState.update(magnitude, z, leftRightDegree);
    }

    public void updateThrottle(float throttle) {
        throttleState.update(throttle);
    }

    /**
     * One strength feeds both states: yawState keeps it as is for onSignalChanged, and pitchState
     * keeps only its bucket (-1 to 2) for onLevelChanged.
     */
    public void updateLevels(int strength) {
        yawState.update(strength);
        pitchState.update(strength);
    }

    /**
     * Sent immediately on the calling thread rather than by the poll loop; the distance itself is
     * computed only at dispatch time.
     */
    public void updateLocation(double currentLat, double currentLng) {
        locationState.updateFirst(currentLat, currentLng);
        dispatchLocation(false);
    }

    public void updateHome(double homeLat, double homeLng) {
        locationState.updateSecond(homeLat, homeLng);
        dispatchLocation(false);
    }

    /**
     * The same position goes to gimbalState unchanged and to modeState as level 1 (above 24) or 2,
     * and both leave right away through dispatchLocation.
     */
    public void updateGimbal(int pitchPos) {
        gimbalState.update(pitchPos);
        modeState.update(pitchPos);
        dispatchLocation(false);
    }

    /**
     * Each state gets its -1 sentinel and pending flag back, then the forced dispatches send every
     * value and clear all flags, so each listener callback receives -1 before any new reading
     * arrives.
     */
    private void resetAll() {
        rockerState.reset();
        throttleState.reset();
        yawState.reset();
        pitchState.reset();
        locationState.reset();
        gimbalState.reset();
        modeState.reset();
        dispatchChanges(true);
        dispatchLocation(true);
    }

    private void dispatchChanges(boolean force) {
        // rocker, throttle, signal and level
        if (rockerState.isEnabled() || force) {
            // Clearing the state's flag after sending stops repeat sends until an update passes
            // that state's change test again.
            listener.onRockerChanged(
                    enabled,
                    enabled ? rockerState.getMagnitude() : rockerState.getConvertedMagnitude(),
                    enabled ? rockerState.getZ() : rockerState.getConvertedZ());
            rockerState.setEnabled(false);
        }
        if (throttleState.isEnabled() || force) {
            listener.onThrottleChanged(enabled,
                    enabled ? throttleState.getValue() : throttleState.getConvertedValue());
            throttleState.setEnabled(false);
        }
        if (yawState.isEnabled() || force) {
            listener.onSignalChanged(yawState.getValue());
            yawState.setEnabled(false);
        }
        if (pitchState.isEnabled() || force) {
            listener.onLevelChanged(pitchState.getValue());
            pitchState.setEnabled(false);
        }
    }

    private void dispatchLocation(boolean force) {
        // location, gimbal, and mode
        if (locationState.isEnabled() || force) {
            // Computing here also refreshes the cached distance that the state's change test
            // measures against.
            listener.onDistanceChanged(enabled, enabled ? locationState.computeDistance()
                    : locationState.getRoundedDistance());
            locationState.setEnabled(false);
        }
        if (gimbalState.isEnabled() || force) {
            listener.onPitchChanged(gimbalState.getValue());
            gimbalState.setEnabled(false);
        }
        if (modeState.isEnabled() || force) {
            listener.onModeChanged(modeState.getValue());
            modeState.setEnabled(false);
        }
    }
}
