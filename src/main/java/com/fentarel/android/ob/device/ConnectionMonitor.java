package com.fentarel.android.ob.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Watches the drone's flight status on its own looper. The first activity after a silence reports 0
 * (connected); no activity for TIMEOUT_MS reports 1 (lost).
 */
class ConnectionMonitor extends Handler {
    interface Callback {
        void onState(int state);
    }

    static final long TIMEOUT_MS = 3000;
    private static final int MSG_CONNECTED = 0;
    private static final int MSG_LOST = 1;

    private final Callback callback;
    private volatile boolean active;

    ConnectionMonitor(Looper looper, Callback callback) {
        super(looper);
        this.callback = callback;
    }

    void onActivity() {
        removeMessages(MSG_LOST);
        if (!active) {
            active = true;
            sendEmptyMessage(MSG_CONNECTED);
        }
        sendEmptyMessageDelayed(MSG_LOST, TIMEOUT_MS);
    }

    void stop() {
        removeCallbacksAndMessages(null);
        active = false;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_LOST) {
            active = false;
        }
        callback.onState(msg.what);
    }
}
