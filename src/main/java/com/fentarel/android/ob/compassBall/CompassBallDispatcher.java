/*
 * Turns raw positions and attitude into screen offsets for a compass ball and pushes them to the
 * view's data setter from a background HandlerThread. Setters store values under the instance lock
 * and post a message when at least intervalMs has passed since the last push. The worker takes the
 * same lock, recomputes from the stored state (or only the heading offset for message 1) and
 * invalidates the view. Position and attitude input is ignored until onStart sets attached;
 * stopDispatch clears it and posts one last message so the worker sends false show flags. release
 * ends the worker thread.
 */
package com.fentarel.android.ob.compassBall;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ViewTreeObserver;

import com.fentarel.android.ob.device.DeviceHelper;

abstract class CompassBallDispatcher implements CompassBallControl {
    /**
     * Gates all position and attitude input, and the worker reads it to decide the show flags.
     */
    private boolean attached = false;

    private int interval = 30;
    /**
     * Milliseconds between pushes: 30 updates per second gives 33 ms.
     */
    private int intervalMs = 1000 / interval;
    private double aimLat;
    private double aimLng;
    private double ptLat;
    private double ptLng;
    private double ownLat;
    private double ownLng;
    private float yaw;
    private float roll;
    private float pitch;

    private float headingOffset;
    private float extraOffset;

    private CompassBallDataSetter dataSetter;

    private HandlerThread workerThread;
    private MessageWorker workerHandler;
    private int radiusPx;
    /**
     * Pixels per meter, radiusPx / 3 / 100: 300 px gives 1.0 px/m, so a target 300 m away reaches
     * the ring edge.
     */
    private float scaleFactor;
    /**
     * Written by the worker after each push and read by setters on other threads to throttle
     * messages.
     */
    private long lastSendTime;

    public CompassBallDispatcher(CompassBallView view) {
        dataSetter = view.getDataSetter();
        // The radius is only known after layout, so it is re-read on every global layout pass;
        // until then it and scaleFactor are 0.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                radiusPx = view.getRadius();
                scaleFactor = radiusPx * 1.0f / 3 / 100;
            }
        });
        lastSendTime = System.currentTimeMillis();
        workerThread = new HandlerThread("compassBallDataHandler");
        workerThread.start();
        workerHandler = new MessageWorker(workerThread.getLooper());
    }

    @Override
    public void setVisible(boolean visible) {
        dataSetter.setYawShown(visible);
    }

    @Override
    public void onStart() {
        attached = true;
    }

    @Override
    public void stopDispatch() {
        attached = false;
        // Posting after clearing attached makes the worker send show=false for aim, point, own,
        // attitude and heading.
        workerHandler.sendEmptyMessage(0);
    }

    public void release() {
        // quitSafely lets messages that are already due run before the looper stops.
        workerThread.quitSafely();
    }

    public void reset() {
        stopDispatch();
        // NaN marks positions as unknown, because hasAim and hasPoint require numeric values.
        synchronized (this) {
            ownLat = ptLat = aimLat = Double.NaN;
        }
    }

    public void setInterval(int pInterval) {
        this.interval = pInterval;
        // Integer division: 10 gives 100 ms, 3 gives 333 ms, and 0 throws ArithmeticException.
        this.intervalMs = 1000 / interval;
    }

    public void setShowOnScreen(boolean show) {
        dataSetter.setLocked(show);
    }

    @Override
    public void onAim(double lat, double lng) {
        // Positions that arrive before onStart or after stopDispatch are discarded, not stored.
        if(!attached) return;
        synchronized (this) {
            this.aimLat = lat;
            this.aimLng = lng;
        }
        scheduleUpdate();
    }

    @Override
    public void setAimed(boolean newAimed) {
        dataSetter.setRollShown(newAimed);
        scheduleUpdate();
    }

    @Override
    public void onPoint(double lat, double lng) {
        if(!attached) return;
        synchronized (this) {
            this.ptLat = lat;
            this.ptLng = lng;
        }
        scheduleUpdate();
    }

    public void setOwn(double lat, double lng) {
        if(!attached) return;
        synchronized (this) {
            this.ownLat = lat;
            this.ownLng = lng;
        }
        scheduleUpdate();
    }

    @Override
    public void onAttitude(float yaw, float roll, float pitch) {
        if(!attached) return;
        synchronized (this) {
            // Java % keeps the sign, so 370 becomes 10 and -30 stays -30 before the heading offset
            // is added.
            this.yaw = yaw % 360 + headingOffset;
            this.roll = roll;
            this.pitch = pitch;
        }
        scheduleUpdate();
    }

    public void setHeading(float offset) {
        // Only the offset changes here; message 1 makes the worker skip positions and attitude and
        // refresh just the offset angle.
        this.headingOffset = offset % 360;
        if(System.currentTimeMillis() - lastSendTime >= intervalMs) {
            workerHandler.sendEmptyMessage(1);
        }
    }

    private void scheduleUpdate() {
        // Calls inside the window are dropped rather than queued; the stored values are picked up
        // by the next message that does go out.
        if(System.currentTimeMillis() - lastSendTime >= intervalMs) {
            workerHandler.sendEmptyMessage(0);
        }
    }

    private boolean hasPoint() {
        return DeviceHelper.getInstance().getLoggingData() != null &&
                DeviceHelper.getInstance().getLoggingData().isValid()
                 && !Double.isNaN(ownLat) && !Double.isNaN(ptLat);
    }

    private boolean hasAim() {
        return DeviceHelper.getInstance().getLoggingData() != null &&
                DeviceHelper.getInstance().getLoggingData().isValid()
                 && !Double.isNaN(ownLat) && !Double.isNaN(aimLat);
    }

    private class MessageWorker extends Handler {
        MessageWorker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Uses the same lock as the setters, so the lat/lng pairs and the attitude triple are
            // read consistently.
            synchronized (CompassBallDispatcher.this) {
            float dx;
            float dy;
            float dpx;
            float dpy;
            float aimX = 0;
            float aimY = 0;
            float aPtX = 0;
            float aPtY = 0;
            float droneX = 0;
            float droneY = 0;

            boolean aimed = false;

            // message 1 only refreshes the heading offset
            if(msg.what != 1) {
                if(hasAim()) {
                    // This call measures only the east-west part (same latitude, target
                    // longitude); the next measures the north-south part.
                    dx = GeoMath.distanceMeters(ownLat, ownLng, ownLat, aimLng);
                    dy = GeoMath.distanceMeters(ownLat, ownLng, aimLat, ownLng);
                    dpx = dx * scaleFactor;
                    dpy = dy * scaleFactor;
                    // distanceMeters returns no negative values, so the sign comes from the
                    // coordinate difference: east and north are positive.
                    dpx *= aimLng - ownLng < 0 ? -1 : 1;
                    dpy *= aimLat - ownLat < 0 ? -1 : 1;
                    double distance = Math.sqrt(dpx * dpx + dpy * dpy);
                    // Aimed means the target lies outside the ring. With radiusPx 300 and
                    // scaleFactor 1, a target 200 m east and 250 m north lands about 320 px away,
                    // so the flag is true.
                    aimed = distance > radiusPx;
                    aimX = dpx;
                    aimY = dpy;
                }
                if(hasPoint()) {
                    dx = GeoMath.distanceMeters(ownLat, ownLng, ownLat, ptLng);
                    dy = GeoMath.distanceMeters(ownLat, ownLng, ptLat, ownLng);
                    dpx = dx * scaleFactor;
                    dpy = dy * scaleFactor;
                    dpx *= ptLng - ownLng < 0 ? -1 : 1;
                    dpy *= ptLat - ownLat < 0 ? -1 : 1;
                    double distance = Math.sqrt(dpx * dpx + dpy * dpy);
                    // The flag is set if either the aim target or the point lies outside the ring.
                    aimed = aimed || distance > radiusPx;
                    aPtX = dpx;
                    aPtY = dpy;
                }
                dataSetter.setAimed(aimed);
                dataSetter.setAimAngles(attached && hasAim(), aimX, aimY);
                dataSetter.setPointAngles(attached && hasPoint(), aPtX, aPtY);
                // droneX and droneY are never reassigned, so the own position is reported at the
                // center (0, 0).
                dataSetter.setOwnAngles(attached, droneX, droneY);
                dataSetter.setAttitudeAngles(attached, yaw, roll, pitch);
                dataSetter.setHeadingAngle(attached, extraOffset);
            }
            // This is sent for every message, including message 1, with show always true.
            dataSetter.setOffsetAngle(true, headingOffset);
            lastSendTime = System.currentTimeMillis();
            dataSetter.invalidateView();
            }
        }
    }
}
