package com.fentarel.android.ob.observable;

import java.util.Observable;

/**
 * Publishes the drone's TASK_STATE_FEEDBACK messages to its observers as a Feedback.
 */
public class TaskFeedbackObservable extends Observable {
    private static final TaskFeedbackObservable INSTANCE = new TaskFeedbackObservable();

    public static TaskFeedbackObservable getInstance() {
        return INSTANCE;
    }

    public static class Feedback {
        public final float[] params;
        public final int taskMode;
        public final int taskState;

        Feedback(float[] params, int taskMode, int taskState) {
            this.params = params;
            this.taskMode = taskMode;
            this.taskState = taskState;
        }
    }

    public void notifyFeedback(float param1, float param2, float param3, float param4, float param5,
                               float param6, float param7, int taskMode, int taskState) {
        setChanged();
        notifyObservers(new Feedback(new float[]{param1, param2, param3, param4, param5, param6, param7},
                taskMode, taskState));
    }
}
