/*
 * Process-wide singleton that forwards task-state reports to at most one listener, and only when
 * the state, the sub-state or any data value differs from the last forwarded report. The listener
 * is a lifecycle observer that clears the slot when its owner stops. Clearing is unconditional, so
 * a stop event from any registered observer drops whichever listener is current.
 */
package com.fentarel.android.ob.waypoint;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class TaskStateMonitor {
    private static TaskStateMonitor instance;
    /**
     * Starting values: a first report of state 10, sub-state 0 and all-zero data counts as
     * unchanged and is not forwarded.
     */
    private int state = 10;
    private int subState = 0;
    private float[] values = new float[7];
    private TaskStateChangeListener listener = null;

    private TaskStateMonitor() {
        //empty
    }

    public static TaskStateMonitor getInstance() {
        if (instance == null) {
            instance = new TaskStateMonitor();
        }
        return instance;
    }

    public void dispatchState(int state, int subState, float[] data) {
        // Reports that arrive with no listener are dropped without updating the stored values, so
        // the next listener is compared against older data.
        if (listener == null) {
            return;
        }
        boolean notifyData = this.state != state || this.subState != subState;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != values[i]) {
                values = data;
                notifyData = true;
                break;
            }
        }
        // After forwarding, the stored array is the caller's own array, and later reports are
        // compared against it.
        if (notifyData) {
            this.state = state;
            this.subState = subState;
            this.values = data;
            listener.onTaskStateChanged(this.state, this.subState, this.values);
        }
    }

    public void setListener(TaskStateChangeListener l) {
        listener = l;
    }

    public void clearListener() {
        this.listener = null;
    }

    public static abstract class TaskStateChangeListener implements LifecycleObserver {
        /**
         * Called when the task state, the sub-state or the task data have changed.
         *
         * @param data task data
         */
        public abstract void onTaskStateChanged(int state, int subState, float[] data);

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            TaskStateMonitor.getInstance().clearListener();
        }
    }
}
