package com.fentarel.android.ob.util;

import android.content.Context;

/**
 * Last raw stick values the stick sender stored (centre 2048) and whether cinema mode damps them.
 * State goes 0 (not initialised) to 1 (initialised) to 2 (started).
 */
public class StickValues {
    public static volatile short roll = 2048;
    public static volatile short pitch = 2048;
    public static volatile short throttle = 2048;

    private static final StickValues INSTANCE = new StickValues();
    private int state;
    private boolean cinemaMode;

    public static StickValues getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        state = 1;
    }

    public synchronized void start() {
        if (state == 1) {
            state = 2;
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setCinemaMode(boolean cinemaMode) {
        this.cinemaMode = cinemaMode;
    }

    public synchronized boolean isCinemaMode() {
        return cinemaMode;
    }
}
