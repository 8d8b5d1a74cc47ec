package com.fentarel.android.ob.util;

/**
 * Last telemetry values of the drone, written by the flight screen as the messages arrive: the
 * position in degrees, satellites, battery percent, velocity (m/s, north/east/down), speed,
 * relative altitude, heartbeat modes and the landed state. The instance keeps the time of the
 * last position, speed and altitude update.
 */
public class DroneInfoCache {
    public static double latitude;
    public static double longitude;
    public static int satelliteCount;
    public static int batteryPercent;
    public static float x;
    public static float y;
    public static float z;
    public static float speed;
    public static float altitude;
    public static int mainMode;
    public static int systemStatus;
    public static int landedState;

    private static final DroneInfoCache INSTANCE = new DroneInfoCache();
    private long positionTime;
    private long speedTime;
    private long altitudeTime;

    public static DroneInfoCache getInstance() {
        return INSTANCE;
    }

    public synchronized void updatePosition(double lat, double lng) {
        latitude = lat;
        longitude = lng;
        positionTime = System.currentTimeMillis();
    }

    public synchronized void updateSpeed(float value) {
        speed = value;
        speedTime = System.currentTimeMillis();
    }

    public synchronized void updateAltitude(float value) {
        altitude = value;
        altitudeTime = System.currentTimeMillis();
    }

    public synchronized long getPositionTime() {
        return positionTime;
    }

    public synchronized long getSpeedTime() {
        return speedTime;
    }

    public synchronized long getAltitudeTime() {
        return altitudeTime;
    }
}
