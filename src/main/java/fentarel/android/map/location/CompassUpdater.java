/*
 * Process-wide compass feed: after init, adding the first listener starts sensor and display
 * listeners, and removing the last one stops them. Readings come either from the orientation
 * sensor directly or from accelerometer and magnetometer data combined into a rotation matrix.
 * Each reading yields an azimuth in degrees that is pushed to every listener with a
 * display-rotation offset. Sensor registration is posted to the main thread and guarded by the
 * same monitor as addListener and removeListener.
 */
package fentarel.android.map.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.hardware.display.DisplayManagerCompat;
import android.view.Display;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompassUpdater {

    private static CompassUpdater compassUpdater = new CompassUpdater();
    /**
     * Sampling period in microseconds passed to registerListener, which is 100 ms between
     * readings.
     */
    private static final int PERIOD = 100000;
    private Context context;
    private SensorManager sensorManager;
    private Display display;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Rotation offset in degrees: 90 for ROTATION_90, -90 for ROTATION_270 and 0 for any other
     * rotation. It is written by the display listener and read on each compass update.
     */
    private float delta;

    /**
     * Copy-on-write, so a dispatch loop iterates a snapshot, and a listener added or removed
     * during onUpdate does not throw ConcurrentModificationException.
     */
    private List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Latest accelerometer and magnetometer vectors. getRotationMatrix combines both, and a new
     * event from either sensor triggers a recomputation.
     */
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private float[] values = new float[3];

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
                handleRotationMatrixAngle();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
                handleRotationMatrixAngle();
            } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                values = event.values;
                handleOrientationSensorAngle();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public static CompassUpdater getInstance() {
        return compassUpdater;
    }

    private CompassUpdater() {
    }


    /**
     * Must run before addListener or removeListener. It keeps the application context rather than
     * the caller's, and captures the first display from DisplayManagerCompat, whose rotation
     * drives delta.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        display = DisplayManagerCompat.getInstance(context).getDisplays()[0];
    }

    private void checkInit() {
        if (context == null) {
            throw new NullPointerException("CompassUpdater 未初始化context");
        }
    }

    /**
     * Sensors start only on the change from zero to one listener. initManager is called before the
     * add, but its posted task needs this object's lock, so when the task runs the list already
     * holds the listener.
     */
    public synchronized void addListener(UpdateListener listener) {
        checkInit();
        if (listeners.isEmpty()) {
            initManager();
        }
        listeners.add(listener);
    }

    /**
     * Stops the sensors and the display listener as soon as the list becomes empty.
     */
    public synchronized void removeListener(UpdateListener listener) {
        checkInit();
        listeners.remove(listener);
        if (listeners.isEmpty()){
            exitManager();
        }
    }


    private void initManager() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CompassUpdater.this) {
                    // Nothing to register if every listener was removed before this task ran.
                    if (listeners.isEmpty()) {
                        return;
                    }
                    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    if (sensorManager == null) {
                        return;
                    }
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (sensor != null) {
                            // The last argument is the maximum report latency in microseconds,
                            // used by the four-argument overload available from KITKAT.
                            sensorManager.registerListener(sensorEventListener, sensor, PERIOD, 2);
                        } else {
                            // no orientation sensor: derive the azimuth from accelerometer and magnetometer
                            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            sensorManager.registerListener(sensorEventListener, sensor, PERIOD, 2);

                            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                            sensorManager.registerListener(sensorEventListener, sensor, PERIOD, 2);
                        }
                    }
                }

            }
        });


        // The display listener is registered right away rather than in the posted task, and its
        // callbacks arrive on the main-thread handler.
        registerOrientationListener(handler);
    }

    private void exitManager() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
        unRegisterOrientationListener();
    }

    private void registerOrientationListener(Handler handler) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Seeds delta from the current rotation, because onDisplayChanged fires only on later
        // changes.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                delta = 90;
                break;
            case Surface.ROTATION_270:
                delta = -90;
                break;
            case Surface.ROTATION_0:
            default:
                delta = 0;
                break;
        }
        if (displayManager != null) {
            if (displayListener == null) {
                displayListener = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {

                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {

                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        switch (display.getRotation()) {
                            case Surface.ROTATION_90:
                                delta = 90;
                                break;
                            case Surface.ROTATION_270:
                                delta = -90;
                                break;
                            case Surface.ROTATION_0:
                            default:
                                delta = 0;
                                break;
                        }
                    }
                };
            }
            displayManager.registerDisplayListener(displayListener, handler);
        }

    }

    private void unRegisterOrientationListener() {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    private void handleRotationMatrixAngle() {
        // getRotationMatrix returns false when the readings cannot yield a matrix, for example
        // during free fall, and then no update is sent.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerReading, magnetometerReading)) {
            return;
        }


        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // getOrientation gives the azimuth in radians in [-π, π]; converted to degrees, π/2
        // becomes 90.
        float azimuth = (float) Math.toDegrees(orientationAngles[0]);

        for (UpdateListener listener : listeners) {
            listener.onUpdate(azimuth, delta);
        }
    }

    private void handleOrientationSensorAngle() {
        // The orientation sensor already reports the azimuth in degrees in values[0], so it is
        // forwarded without conversion.
        float azimuth = values[0];

        for (UpdateListener listener : listeners) {
            listener.onUpdate(azimuth, delta);
        }
    }

    /**
     * Abstract class with a no-op onUpdate, so a subclass overrides only what it needs.
     */
    public static abstract class UpdateListener {
        /**
         * @param azimuth azimuth in degrees
         * @param delta   offset in degrees for the current display rotation
         */
        public void onUpdate(float azimuth, float delta) {
        }
    }
}
