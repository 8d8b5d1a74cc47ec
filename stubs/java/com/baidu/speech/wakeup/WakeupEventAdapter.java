// Stand-in for the Baidu speech SDK's sample glue (not served): turns "wp.*" events into
// wake-up listener calls.
package com.baidu.speech.wakeup;

import com.baidu.speech.EventListener;

import org.json.JSONObject;

public class WakeupEventAdapter implements EventListener {
    private final RecogWakeupListener listener;

    public WakeupEventAdapter(RecogWakeupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if ("wp.exit".equals(name)) {
            listener.onStop();
        } else if ("wp.data".equals(name)) {
            try {
                JSONObject o = new JSONObject(params);
                if (o.optInt("errorCode") == 0) {
                    listener.onSuccess(o.optString("word"));
                } else {
                    listener.onError(o.optInt("errorCode"));
                }
            } catch (Exception e) {
                listener.onError(-1);
            }
        } else if ("wp.error".equals(name)) {
            listener.onError(11);
        }
    }
}
