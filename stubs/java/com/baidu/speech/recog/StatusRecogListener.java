// Stand-in for the Baidu speech SDK's sample glue (not served): recognition callbacks, all no-ops.
package com.baidu.speech.recog;

public class StatusRecogListener {
    public void onAsrFinish(RecogResult result) {
    }

    public void onAsrEnd() {
    }

    public void onAsrBegin() {
    }

    public void onAsrPartialResult(String[] results, RecogResult result) {
    }

    public void onAsrFinalResult(String[] results, RecogResult result) {
    }

    public void onAsrFinishError(int errorType, int errorCode, String errorMessage, RecogResult result) {
    }

    public void onAsrMessage(String message) {
    }

    public void onAsrReady() {
    }

    public void onAsrLongFinish() {
    }

    public void onAsrExit() {
    }

    public void onOfflineLoaded() {
    }

    public void onOfflineUnLoaded() {
    }
}
