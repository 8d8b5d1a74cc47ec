/*
 * Turns geographic points and attitude angles into screen offsets for a pose ball view, computed
 * on a background HandlerThread. Callers set the first, second and reference points, the attitude
 * and the heading. Each setter stores its value in shared fields and posts a message only if at
 * least intervalMs has passed since the last handled update. The point and attitude setters are
 * ignored until start() is called. DataHandler reads the fields, converts each point to a pixel
 * offset from the reference, pushes everything to the view's PoseBallDataSetter and ends with
 * commit; release() ends the thread.
 */
package com.fentarel.android.ob.poseBall;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ViewTreeObserver;

import com.fentarel.android.ob.device.DeviceHelper;

/**
 * ClassName AbstractPoseBallController
 * An Abstract class for Pose Ball.
 */
abstract class AbstractPoseBallController implements PoseBallController {
    private boolean enabled = false;
    private PoseBallDataSetter dataSetter;
    private long lastUpdateTime;
    private float yaw, pitch, roll, yawSum, ratio;
    /**
     * X fields hold the first argument of each point setter and Y fields the second; an X of NaN
     * means the point is unset.
     */
    private double firstX, firstY;
    private double secondX, secondY;
    private double refX, refY;
    private HandlerThread thread;
    private DataHandler handler;

    /**
     * Updates are throttled to this rate: 30 Hz gives 1000/30 = 33 ms by integer division.
     */
    private int frequency = 30;
    private int intervalMs = 1000 / frequency;

    private float scale;
    private int radius;

    public AbstractPoseBallController(final PoseBallView view) {
        this.dataSetter = view.getDataSetter();
        // Runs on every layout pass, so radius and scale follow the view's size; before the first
        // pass both are 0, which makes every offset 0 and never out of bounds.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                radius = view.getRadius();
                // Scale maps a distance of 300 onto the rim at any radius: radius 150 gives scale
                // 0.5, and 300 × 0.5 = 150.
                scale = radius * 1.0f / 3.0f / 100.0f;
            }
        });
        lastUpdateTime = System.currentTimeMillis();

        thread = new HandlerThread("poseBallDataHandler");
        thread.start();
        this.handler = new DataHandler(thread.getLooper());
    }

    public void start() {
        enabled = true;
    }

    public void stop() {
        enabled = false;
        // Posts one more full update after clearing enabled, so the setter receives false for
        // every per-item flag except heading.
        handler.sendEmptyMessage(0);
    }

    public void release() {
        thread.quitSafely();
    }

    public void reset() {
        stop();
        // A NaN X marks a point unset for isFirstValid and isSecondValid.
        refX = Double.NaN;
        secondX = Double.NaN;
        firstX = Double.NaN;
    }

    public void setFrequency(int hz) {
        this.frequency = hz;
        // Integer division: hz 10 gives 100 ms; hz must not be 0.
        this.intervalMs = 1000 / hz;
    }

    public void setVisible(boolean visible) {
        dataSetter.setVisible(visible);
    }
    @Override
    public void setFirstPoint(double latitude, double longitude) {
        if (!enabled) return;
        this.firstX = latitude;
        this.firstY = longitude;
        scheduleUpdate();
    }

    @Override
    public void setTracking(boolean tracking) {
        dataSetter.setTracking(tracking);
        scheduleUpdate();
    }

    @Override
    public void setSecondPoint(double latitude, double longitude) {
        if (!enabled) return;
        this.secondX = latitude;
        this.secondY = longitude;
        scheduleUpdate();
    }

    public void setReferencePoint(double referenceLatitude, double referenceLongitude) {
        if (!enabled) return;
        this.refX = referenceLatitude;
        this.refY = referenceLongitude;
        scheduleUpdate();
    }

    @Override
    public void setAttitude(float yaw, float pitch, float roll) {
        if (!enabled) return;
        // Adds the latest setYaw heading to the attitude yaw without wrapping the sum: heading 10
        // and yaw 350 give 360.
        this.yawSum = (yaw % 360) + this.yaw;
        this.pitch = pitch;
        this.roll = roll;
        scheduleUpdate();
    }

    public void setYaw(float yaw) {
        this.yaw = yaw % 360;
        if (System.currentTimeMillis() - lastUpdateTime >= intervalMs) {
            // Message 1 asks for a heading-only refresh, throttled the same way as scheduleUpdate.
            handler.sendEmptyMessage(1);
        }
    }

    private void scheduleUpdate() {
        // Calls within intervalMs of the last handled update post nothing; their values stay in
        // the fields and go out with the next message that passes this check.
        if (System.currentTimeMillis() - lastUpdateTime >= intervalMs) {
            handler.sendEmptyMessage(0);
        }
    }

    private class DataHandler extends Handler {

        DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 skips the point and attitude work and refreshes only the heading.
            if (msg.what != 1) {
                float firstOffsetX = 0, firstOffsetY = 0, secondOffsetX = 0, secondOffsetY = 0;
                boolean outOfBounds = false;
                if (isFirstValid()) {
                    // d1 varies only the second coordinate and d2 only the first, giving two axis
                    // distances; each becomes a signed pixel offset whose sign follows the
                    // coordinate difference from the reference.
                    float d1 = GeoUtils.greatCircleDistance(refX, refY, refX, firstY) * scale;
                    float d2 = GeoUtils.greatCircleDistance(refX, refY, firstX, refY) * scale;
                    firstOffsetX = d1 * (firstY - refY < 0 ? -1 : 1);
                    firstOffsetY = d2 * (firstX - refX < 0 ? -1 : 1);
                    // Out of bounds when the offset's length exceeds the radius, that is, when the
                    // point lies more than 300 distance units from the reference.
                    outOfBounds = Math.sqrt(firstOffsetX * firstOffsetX + firstOffsetY * firstOffsetY) > radius;
                }

                if (isSecondValid()) {
                    float d1 = GeoUtils.greatCircleDistance(refX, refY, refX, secondY) * scale;
                    float d2 = GeoUtils.greatCircleDistance(refX, refY, secondX, refY) * scale;
                    secondOffsetX = d1 * (secondY - refY < 0 ? -1 : 1);
                    secondOffsetY = d2 * (secondX - refX < 0 ? -1 : 1);
                    // OR keeps the flag set if the first point was already outside.
                    outOfBounds |= Math.sqrt(secondOffsetX * secondOffsetX + secondOffsetY * secondOffsetY) > radius;
                }
                dataSetter.setOutOfBounds(outOfBounds);
                dataSetter.setFirstOffset(enabled && isFirstValid(), firstOffsetX, firstOffsetY);
                dataSetter.setSecondOffset(enabled && isSecondValid(), secondOffsetX, secondOffsetY);
                // The reference is always drawn at the centre.
                dataSetter.setReference(enabled, 0, 0);
                dataSetter.setYawPitchRoll(enabled, yawSum, pitch, roll);
                dataSetter.setRatio(enabled, ratio);
            }
            dataSetter.setHeading(true, yaw);
            // This time is taken after the work and is what the throttle in scheduleUpdate and
            // setYaw measures against.
            lastUpdateTime = System.currentTimeMillis();
            dataSetter.commit();
        }
    }

    private boolean isFirstValid() {
        // A point counts only when the device logging data exists and is valid and both the
        // reference and the point are set; the fields start at 0.0, not NaN, so they count as set
        // until reset() runs.
        return DeviceHelper.getInstance().getLoggingData() != null &&
                DeviceHelper.getInstance().getLoggingData().isValid() && !Double.isNaN(refX) && !Double.isNaN(firstX);
    }

    private boolean isSecondValid() {
        return DeviceHelper.getInstance().getLoggingData() != null &&
                DeviceHelper.getInstance().getLoggingData().isValid() && !Double.isNaN(refX) && !Double.isNaN(secondX);
    }
}
