/*
 * Process-wide holder of the drone's connection type and last known position and altitude, created
 * lazily with double-checked locking. Writers feed values through the update methods, and readers
 * get the shared DroneLocation. resetDroneLocation returns it to sentinel values, so isValid
 * reports false until fresh data arrives.
 */
package fentarel.android.map.location;

import android.support.annotation.NonNull;

public class DroneParamMonitor {
    public static final int CONNECTION_TYPE_NONE = 0;
    public static final int CONNECTION_TYPE_RC = 1;
    public static final int CONNECTION_TYPE_WIFI = 2;
    private int currentConnectionType = CONNECTION_TYPE_NONE;
    private DroneLocation droneLocation = new DroneLocation();
    /**
     * volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile DroneParamMonitor instance;

    private DroneParamMonitor() {
    }

    public static DroneParamMonitor getInstance() {
        if (instance == null) {
            synchronized (DroneParamMonitor.class) {
                if (instance == null) {
                    instance = new DroneParamMonitor();
                }
            }
        }
        return instance;
    }

    public int getConnectionType() {
        return currentConnectionType;
    }

    public void updateConnectionType(int currentConnectionType){
        this.currentConnectionType = currentConnectionType;
    }

    @NonNull
    public DroneLocation getDroneLocation() {
        // Returns the single shared object rather than a copy, so readers see later updates and
        // resets in place.
        return droneLocation;
    }

    public void updateDronePosition(double lat, double lon) {
        droneLocation.setLocation(lat, lon);
    }

    public void updateDroneAltitude(float altitude) {
        droneLocation.setAltitude(altitude);
    }

    public void resetDroneLocation() {
        droneLocation.reset();
    }

    public static class DroneLocation {
        private double latitude;
        private double longitude;
        private float altitude;

        private DroneLocation() {
            reset();
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getAltitude() {
            return altitude;
        }

        public boolean isValid() {
            // Double.MIN_VALUE and Float.MIN_VALUE are the smallest positive values and serve here
            // as unset markers. Position and altitude are set separately, so after a reset isValid
            // stays false until both updateDronePosition and updateDroneAltitude have been called.
            return !(latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE || altitude == Float.MIN_VALUE);
        }

        private void setLocation(double lat, double lon) {
            this.latitude = lat;
            this.longitude = lon;
        }

        private void setAltitude(float altitude) {
            this.altitude = altitude;
        }

        private void reset() {
            this.latitude = Double.MIN_VALUE;
            this.longitude = Double.MIN_VALUE;
            this.altitude = Float.MIN_VALUE;
        }
    }
}
