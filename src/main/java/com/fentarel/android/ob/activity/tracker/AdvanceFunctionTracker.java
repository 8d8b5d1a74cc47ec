/*
 * Switches the camera white balance to mode 99 while certain tasks run and restores the earlier
 * mode afterwards. Each call to onTaskUpdate restarts a 3100 ms timer. Entering task mode 1, 2 or
 * 6 saves the current white balance in preferences and applies 99. Task mode 10, or the timer
 * running out with no update, restores the saved value. TaskState remembers the last task mode
 * entered, so repeated updates for the same mode only restart the timer.
 */
package com.fentarel.android.ob.activity.tracker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.sdk.camera.CameraManager;

public class AdvanceFunctionTracker {
    private static final int TIMEOUT_MS = 3100;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending timeout.
     */
    private Runnable delayedCallback = () -> onDelayExpired();
    private TaskState state = new TaskState();

    public AdvanceFunctionTracker() {
        // Starts with mode -1, so the first task update always counts as a change.
        state.reset();
    }

    private void onDelayExpired() {
        restoreWhiteBalance(state.mode);
    }

    public void onModeChanged(int taskMode) {
        switch (taskMode) {
            case 1:
            case 2:
                // Modes 1 and 2 arm the timer without a task update. Mode 0 cancels it, so the
                // timer fires no restore.
                resetTimer();
                break;
            case 0:
                stopTracking();
                break;
        }
    }

    public void onTaskUpdate(int taskMode, int taskState) {
        // Every task update restarts the timer
        restartTimer();

        switch (taskMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11: {
                // Example: with mode 1 stored, another mode 1 update only restarts the timer. A
                // mode 3 update stores 3 but leaves the white balance alone, because 3 is not 1, 2
                // or 6.
                if (state.isChanged(taskMode, taskState)) {
                    onAdvanceEnter(taskMode, taskState);
                }
            }
            break;

            case 10: {
                // Mode 10 is never stored, so this test passes on every mode-10 update and each
                // one restores.
                if (state.isChanged(taskMode, taskState)) {
                    restoreWhiteBalance(state.mode);
                }
            }
            break;
        }
    }

    private void resetTimer() {
        restartTimer();
    }

    private void stopTracking() {
        cancelTimer();
    }

    private void restartTimer() {
        cancelTimer();
        handler.postDelayed(delayedCallback, TIMEOUT_MS);
    }

    private void cancelTimer() {
        handler.removeCallbacks(delayedCallback);
    }

    private void onAdvanceEnter(int taskMode, int taskState) {
        state.update(taskMode, taskState);

        switch (taskMode) {
            case 1:
            case 2:
            case 6:
                // Skipping when the mode is already 99 keeps the saved value from being
                // overwritten with 99 itself.
                if (!isInAdvanceMode()) {
                    // Remember the current white balance before switching to mode 99
                    saveWhiteBalance(CameraManager.getInstance().getWbMode());
                    applyAdvanceMode();
                    Log.d("AdvanceFunctionTracker", "onAdvanceEnter taskMode:" + taskMode);
                }
                break;
        }
    }

    private void restoreWhiteBalance(int taskMode) {
        state.reset();
        int saved = loadWhiteBalance();
        // -1 means nothing was saved, so the camera is left as it is.
        if (saved != -1) {
            applyWhiteBalance(saved);
        }
    }

    private void applyWhiteBalance(int wbValue) {
        CameraManager.getInstance().setWbMode(wbValue,
                new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // The saved value is cleared only after the camera accepts it, and post
                        // runs the clear on the main looper.
                        handler.post(() -> clearWhiteBalance());
                    }

                    @Override
                    public void onError(int resultCode) { }
                });
    }

    private void applyAdvanceMode() {
        CameraManager.getInstance().setWbMode(99,
                new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Silent success
                    }

                    @Override
                    public void onError(int err) {
                        // If 99 could not be applied, the saved value is dropped, so a later
                        // restore changes nothing.
                        handler.post(() -> clearWhiteBalance());
                    }
                });
    }

    private boolean isInAdvanceMode() {
        return CameraManager.getInstance().getWbMode() == 99;
    }

    private void saveWhiteBalance(int mode) {
        PreferenceUtils.putInt("key_sp_white_balance_saved", mode);
    }

    private int loadWhiteBalance() {
        return PreferenceUtils.getInt("key_sp_white_balance_saved", -1);
    }

    private void clearWhiteBalance() {
        PreferenceUtils.putInt("key_sp_white_balance_saved", -1);
    }

    private static class TaskState {
        public int mode;
        private int extra;

        private boolean isChanged(int mode, int extra) {
            // Only the mode is compared; a change in the extra value alone does not count.
            return this.mode != mode;
        }

        private void update(int mode, int extra) {
            this.mode = mode;
            this.extra = extra;
        }

        private void reset() { mode = -1; }
    }
}
