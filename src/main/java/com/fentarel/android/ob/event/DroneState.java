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

    /*
     * The mode fragments read the same feedback under their own names: the seven parameters in
     * order, then the task mode (10 = no task: the open mode closes) and the task state (1 idle,
     * 2 running, 3/4 paused or done).
     */
    // journey
    public synchronized float isConnected() { return params[0]; }
    public synchronized float getBattery() { return params[1]; }
    public synchronized float getGcsState() { return params[2]; }
    public synchronized float getOrientation() { return params[3]; }
    public synchronized float getAltitude() { return params[4]; }
    public synchronized float getCameraStatus() { return params[5]; }
    public synchronized float getBatteryStatus() { return params[6]; }
    public synchronized int getState() { return taskMode; }
    public synchronized int getJourneyStatus() { return taskState; }
    // one movie
    public synchronized float getProgressRatio() { return params[0]; }
    public synchronized float getMovieParam2() { return params[1]; }
    public synchronized float getMovieParam3() { return params[2]; }
    public synchronized float getMovieParam4() { return params[3]; }
    public synchronized float getMovieParam5() { return params[4]; }
    public synchronized float getMovieParam6() { return params[5]; }
    public synchronized float getMovieParam7() { return params[6]; }
    public synchronized int getErrorCode() { return taskMode; }
    public synchronized int getMovieState() { return taskState; }
    // orbit a point
    public synchronized float getRadius() { return params[0]; }
    public synchronized float getHeightOffset() { return params[1]; }
    public synchronized float getCenterRadius() { return params[2]; }
    public synchronized float getDirection() { return params[3]; }
    public synchronized float getSpeed() { return params[4]; }
    public synchronized float getSpeedLimit() { return params[5]; }
    public synchronized float getAltitudeOffset() { return params[6]; }
    public synchronized int getStatus() { return taskState; }
    /** Visual tracking's box: the task state; 1 (idle) offers the start button. */
    public synchronized int getMode() { return taskState; }
}
