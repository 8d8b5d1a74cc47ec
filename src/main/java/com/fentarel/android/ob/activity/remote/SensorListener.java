/*
 * Callbacks that SensorParamController feeds with the mag state (onWriteError) and the accel state
 * (onReadError).
 */
package com.fentarel.android.ob.activity.remote;

import com.fentarel.android.ob.activity.connection.ConnectionListener;

public interface SensorListener extends
        ConnectionListener {

    void onWriteError(int index);

    void onReadError(int index);
}
