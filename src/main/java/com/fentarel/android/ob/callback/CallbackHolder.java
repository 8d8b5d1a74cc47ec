/*
 * Groups callback interfaces; ProgressListener receives progress as an int percentage.
 */
package com.fentarel.android.ob.callback;

public interface CallbackHolder {
    interface ProgressListener {
        void onProgress(int percentage);
    }
}
