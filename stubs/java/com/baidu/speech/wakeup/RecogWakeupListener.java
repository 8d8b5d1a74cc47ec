// Stand-in for the Baidu speech SDK's sample glue (not served): posts wake-up events to a handler
// (7001 stopped, 7003 woken, 7004 error).
package com.baidu.speech.wakeup;

import android.os.Handler;

public class RecogWakeupListener {
    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    public void onStop() {
        handler.sendMessage(handler.obtainMessage(7001));
    }

    public void onSuccess(String word) {
        handler.sendMessage(handler.obtainMessage(7003, word));
    }

    public void onError(int errorCode) {
        handler.sendMessage(handler.obtainMessage(7004, errorCode, 0));
    }
}
