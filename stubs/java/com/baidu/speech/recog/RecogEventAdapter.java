// Stand-in for the Baidu speech SDK's sample glue (not served): turns "asr.*" events into
// StatusRecogListener calls.
package com.baidu.speech.recog;

import com.baidu.speech.EventListener;

public class RecogEventAdapter implements EventListener {
    private final StatusRecogListener listener;

    public RecogEventAdapter(StatusRecogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        RecogResult r = RecogResult.parse(params);
        switch (name) {
            case "asr.ready":
                listener.onAsrReady();
                break;
            case "asr.begin":
                listener.onAsrBegin();
                break;
            case "asr.end":
                listener.onAsrEnd();
                break;
            case "asr.partial":
                if ("final_result".equals(r.resultType)) {
                    listener.onAsrFinalResult(r.resultsRecognition, r);
                } else {
                    listener.onAsrPartialResult(r.resultsRecognition, r);
                }
                break;
            case "asr.finish":
                if (r.error != 0) {
                    listener.onAsrFinishError(r.errorType(), r.error, r.desc, r);
                } else {
                    listener.onAsrFinish(r);
                }
                break;
            case "asr.long-speech.finish":
                listener.onAsrLongFinish();
                break;
            case "asr.exit":
                listener.onAsrExit();
                break;
            default:
                listener.onAsrMessage(name);
                break;
        }
    }
}
