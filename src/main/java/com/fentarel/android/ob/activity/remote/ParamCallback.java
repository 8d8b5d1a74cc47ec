/*
 * Receives EkfAidController's aid-mask read and write results: a result code and whether bit 0 is
 * set.
 */
package com.fentarel.android.ob.activity.remote;

import com.fentarel.android.ob.activity.connection.ConnectionListener;

public interface ParamCallback extends
        ConnectionListener {
    void onAidMaskRead(int state, boolean enabled);
    void onAidMaskWritten(int state, boolean enabled);
}
