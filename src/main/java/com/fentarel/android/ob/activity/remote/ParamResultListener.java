/*
 * Receives ParamController's results: one callback per write and one per read for each of the
 * seven parameters, each with the reply's result code and value, plus the recomputed connection
 * state.
 */
package com.fentarel.android.ob.activity.remote;

public interface ParamResultListener {
    void onRtlReturnAltSet(int resultCode, float value);
    void onRtlReturnAltGet(int resultCode, float value);
    void onMaxAltSet(int resultCode, float value);
    void onMaxAltGet(int resultCode, float value);
    /**
     * Receives 0, 1 or 2 as computed by ParamController.refreshRemoteState, even when the state
     * has not changed.
     */
    void onConnectionStateChanged(int state);
    void onLedModeSet(int resultCode, int value);
    void onLedModeGet(int resultCode, int value);
    void onLowBatActSet(int resultCode, int value);
    void onLowBatActGet(int resultCode, int value);
    // Velocity
    void onZVelUpSet(int resultCode, float value);
    void onZVelUpGet(int resultCode, float value);
    void onZVelDnSet(int resultCode, float value);
    void onZVelDnGet(int resultCode, float value);
    void onManualVelSet(int resultCode, float value);
    void onManualVelGet(int resultCode, float value);
}
