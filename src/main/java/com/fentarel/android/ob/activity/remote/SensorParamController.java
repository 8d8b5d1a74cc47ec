/*
 * Forwards the connection manager's magnetometer and accelerometer state values to a
 * SensorListener. The mag state goes to onWriteError and the accel state to onReadError. setup
 * pushes the current mag state once and registers a change listener for each value, and release
 * removes both listeners. Connection state changes are ignored.
 */
package com.fentarel.android.ob.activity.remote;

import com.fentarel.android.ob.activity.connection.ConnectionAwarePresenter;
import com.fentarel.android.sdk.camera.CameraManager;

public class SensorParamController extends
        ConnectionAwarePresenter<SensorListener> {

    private CameraManager.ChangeListener magListener;
    private CameraManager.ChangeListener accelListener;

    public SensorParamController(SensorListener listener) {
        super(listener);
    }

    @Override
    protected void setup() {
        magListener = () -> registerListener();
        accelListener = () -> initialize();

        // The mag state is pushed once at setup; the accel state reaches the listener only after
        // its first change.
        if (listener != null) listener.onWriteError(connectionManager.getMagState());

        connectionManager.addMagListener(magListener);
        connectionManager.addAccelListener(accelListener);
    }

    private void registerListener() {
        if (listener != null) listener.onWriteError(connectionManager.getMagState());
    }

    private void initialize() {
        if (listener != null) listener.onReadError(connectionManager.getAccelState());
    }

    @Override
    public void release() {
        super.release();
        connectionManager.removeMagListener(magListener);
        connectionManager.removeAccelListener(accelListener);
    }

    @Override
    protected boolean usesReceiver() {
        return true;
    }

    @Override
    protected boolean usesListener() {
        return true;
    }

    @Override
    protected void onStateChanged(int i) {}
}
