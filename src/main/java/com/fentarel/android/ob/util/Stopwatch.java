/*
 * A ticker on the main thread that counts whole seconds and pushes the elapsed time as mm:ss text
 * to a single listener. start schedules a tick every second through a Handler on the main looper.
 * Each tick reports the current count and then increments it, so the first report, one second
 * after start, reads 00:00. stop and reset both cancel the pending tick and zero the count.
 */
package com.fentarel.android.ob.util;

import android.os.Handler;
import android.os.Looper;

public class Stopwatch {
    public interface Listener {
        void onTimeUpdate(String timeText);
    }

    private static Stopwatch instance;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean running = false;
    private int elapsedSeconds = 0;

    public static Stopwatch getInstance() {
        if (instance == null) {
            instance = new Stopwatch();
        }

        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calling start while already running posts no second tick, so only one callback chain exists.
     * Starting after stop or reset counts again from zero.
     */
    public void start() {
        if (!running) {
            handler.postDelayed(tickRunnable, 1000);
        }

        running = true;
    }

    /**
     * Posts an N/A update whenever a listener is set, even if the stopwatch was not running.
     */
    public void stop() {
        elapsedSeconds = 0;
        running = false;
        handler.removeCallbacks(tickRunnable);
        if (listener != null) {
            handler.post(() -> notifyUnavailable());
        }
    }

    private void notifyUnavailable() {
        if (listener != null) {
            listener.onTimeUpdate("N/A");
        }
    }

    /**
     * When idle, this only zeroes the count. When running, it stops ticking and posts 00:00,
     * because the count was zeroed first.
     */
    public void reset() {
        elapsedSeconds = 0;
        if (running) {
            running = false;
            handler.removeCallbacks(tickRunnable);
            if (listener != null) {
                handler.post(() -> notifyElapsed());
            }
        }
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                if (listener != null) {
                    listener.onTimeUpdate(formatElapsed(elapsedSeconds++));
                }

                handler.postDelayed(tickRunnable, 1000);
            }
        }
    };

    private void notifyElapsed() {
        if (listener != null) {
            listener.onTimeUpdate(formatElapsed(elapsedSeconds));
        }
    }

    /**
     * Minutes wrap every hour and hours are never shown, so 3,725 seconds formats as 02:05.
     */
    private String formatElapsed(int elapsedSeconds) {
        int mins = (elapsedSeconds%3600)/60;
        int secs = elapsedSeconds%60;

        StringBuilder builder = new StringBuilder();

        //Minute
        if (mins == 0) {
            builder.append("00");
        } else if (mins < 10) {
            builder.append("0").append(mins);
        } else {
            builder.append(mins);
        }

        builder.append(":");

        //Second
        if (secs == 0) {
            builder.append("00");
        } else if (secs < 10) {
            builder.append("0").append(secs);
        } else {
            builder.append(secs);
        }

        return builder.toString();
    }
}
