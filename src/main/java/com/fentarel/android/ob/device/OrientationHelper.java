/*
 * Turns gyroscope readings into coarse orientation signals for registered listeners. register
 * hooks a shared sensor listener to the gyroscope. Each event whose x or y rate passes 0.2 in
 * either direction is mapped to an angle code, 2700 or 1500, and an axis, 1 for x or 2 for y, then
 * sent to every listener. The reverse flag given to register swaps the two angle codes. The
 * listener list is a CopyOnWriteArrayList, so listeners can be added or removed while an event is
 * being delivered.
 */
package com.fentarel.android.ob.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationHelper {
    private static OrientationHelper instance;

    private SensorManager sensorManager;

    private boolean registered = false;

    private boolean reverse;

    private CopyOnWriteArrayList<OrientationListener> listeners;

    private OrientationHelper() {

    }

    public static OrientationHelper getInstance() {
        if (instance == null) {
            instance = new OrientationHelper();
        }
        return instance;
    }

    public void register(Context context, boolean reverse) {
        if (context == null) {
            return;
        }
        this.reverse = reverse;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager == null){
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        // unregister acts only after a registration has reached this line. Calling register again
        // replaces sensorManager and the reverse flag.
        registered = true;
    }

    public void unregister() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(sensorListener);
            registered = false;
        }
    }

    public void addListener(OrientationListener listener) {
        if (listeners == null) {
            // Created on first add; removeListener and event delivery treat a null list as empty.
            // Duplicates are allowed, and removeListener removes one occurrence.
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeListener(OrientationListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        private int angle;
        private int angleLarge = 2700;
        private int angleSmall = 1500;
        private int axis;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The x rate is checked before y, so when both pass the threshold only axis 1 is
            // reported, and the z value is ignored. For example, values[0] = 0.5 with reverse
            // false gives angle 2700 and axis 1, and with reverse true it gives 1500.
            if (event.values[0] > 0.2f) {
                axis = 1;
                if (reverse) {
                    angle = angleSmall;
                } else {
                    angle = angleLarge;

                }
            } else if (event.values[0] < -0.2f) {
                axis = 1;
                if (reverse) {
                    angle = angleLarge;
                } else {
                    angle = angleSmall;
                }
            } else if (event.values[1] > 0.2f) {
                axis = 2;
                if (reverse) {
                    angle = angleLarge;
                } else {
                    angle = angleSmall;
                }
            } else if (event.values[1] < -0.2f) {
                axis = 2;
                if (reverse) {
                    angle = angleSmall;
                } else {
                    angle = angleLarge;
                }
            } else {
                // Readings within ±0.2 on both x and y send nothing.
                return;
            }

            if (listeners != null) {
                for (OrientationListener listener : listeners) {
                    if (listener != null) {
                        listener.onOrientationChanged(angle, axis);
                    }
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Methods do nothing by default, so a subclass overrides only what it needs.
     */
    public static abstract class OrientationListener {

        public OrientationListener() {
        }

        public void onOrientationChanged(int angle, int axis) {
        }
    }
}
