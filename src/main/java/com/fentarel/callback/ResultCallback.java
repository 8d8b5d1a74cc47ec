package com.fentarel.callback;

import com.fentarel.droneservice.command.ResultTask;
import com.fentarel.droneservice.dispatch.Result;

import java.lang.ref.WeakReference;

/**
 * Callback for application
 * Param is the context of response received from remote controller.
 */

public abstract class ResultCallback<T> {

    /**
     * There was not any response from remote controller in a given time.
     */
    public void onTimeout() {
    }

    /**
     * Reports an integer status of a running task; the OTA upload uses it for its progress in percent.
     *
     * @param errorCode status value.
     */
    public void onError(int errorCode) {
    }

    /**
     * Send command success.
     *
     * @param context context of this response.
     */
    public void onSuccess(T context) {
    }

    /**
     * The command failed or the remote controller returned a non-zero result code.
     */
    public void onFailure() {
    }

    /**
     * To avoid memory leak. (the callback will not hold obj's reference)
     *
     * @param <T> result type of response from remote controller, related to command type.
     */
    public static class WeakResultCallback<T> extends ResultTask<T> {
        /**
         * Held weakly so a pending request does not keep the application's callback reachable.
         * Once it is collected, every event from the remote controller is dropped without notice.
         */
        private WeakReference<ResultCallback<T>> callbackRef;

        public WeakResultCallback(ResultCallback<T> callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void onTimeout() {
            ResultCallback<T> callback = callbackRef.get();
            if (callback != null) {
                callback.onTimeout();
            }
        }

        @Override
        public void onSuccess(Result<T> result) {
            ResultCallback<T> callback = callbackRef.get();
            if (callback != null) {
                // A null result and any non-zero code both become onFailure, so onSuccess is only
                // reached with code 0.
                if (result == null || result.getCode() != 0) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(result.getContext());
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            ResultCallback<T> callback = callbackRef.get();
            // The error code is not passed on; every error is reported as a plain onFailure.
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
