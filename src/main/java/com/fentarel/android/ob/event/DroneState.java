package com.fentarel.android.ob.event;

import java.util.Observable;

/**
 * The drone's intelligent-flight task feedback (TASK_STATE_FEEDBACK): seven task parameters, the
 * task mode and the task state. setControlState stores a feedback and notifies the observers (the
 * open mode fragments); resetControlValues stores values without notifying.
 */
public class DroneState extends Observable {
    private static final DroneState INSTANCE = new DroneState();
    private final float[] params = new float[7];
    private int taskMode;
    private int taskState;

    public static DroneState getInstance() {
        return INSTANCE;
    }

    public void setControlState(float param1, float param2, float param3, float param4, float param5,
                                float param6, float param7, int taskMode, int taskState) {
        store(param1, param2, param3, param4, param5, param6, param7, taskMode, taskState);
        setChanged();
        notifyObservers();
    }

    public void resetControlValues(float param1, float param2, float param3, float param4, float param5,
                                   float param6, float param7, int taskMode, int taskState) {
        store(param1, param2, param3, param4, param5, param6, param7, taskMode, taskState);
    }

    private synchronized void store(float param1, float param2, float param3, float param4, float param5,
                                    float param6, float param7, int taskMode, int taskState) {
        params[0] = param1;
        params[1] = param2;
        params[2] = param3;
        params[3] = param4;
        params[4] = param5;
        params[5] = param6;
        params[6] = param7;
        this.taskMode = taskMode;
        this.taskState = taskState;
    }

    /** The task mode of the last feedback. */
    public synchronized int getFlightMode() {
        return taskMode;
    }

    /** The task state of the last feedback. */
    public synchronized int getWorkStatus() {
        return taskState;
    }
}
