/*
 * Serializable holder of a map position with accuracy, orientation and camera values, filled
 * either through the nine-argument constructor or field by field.
 */
package com.fentarel.android.ob.map.model;

import java.io.Serializable;

public class MapLocation implements Serializable {
    public double latitude;
    public double longitude;
    /**
     * Accuracy defaults to 20 and type to 0 with the no-argument constructor; the full constructor
     * sets accuracy but leaves type at 0.
     */
    public float accuracy = 20;
    public int type = 0;
    private float heading;
    private float tilt;
    private float bearing;
    private float zoom;
    private short pitch;
    private short roll;

    public MapLocation() {

    }

    public MapLocation(double latitude, double longitude, float accuracy, float heading,
                       float tilt, float bearing, float zoom, short pitch, short roll) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.heading = heading;
        this.tilt = tilt;
        this.zoom = zoom;
        this.bearing = bearing;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getLatitude() {
        // Latitude and longitude are stored as doubles, but these accessors narrow them to float
        // and the setters take floats, so values passing through them keep only float precision,
        // while the public fields keep full double precision.
        return (float) latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return (float) longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public short getPitch() {
        return pitch;
    }

    public void setPitch(short pitch) {
        this.pitch = pitch;
    }

    public short getRoll() {
        return roll;
    }

    public void setRoll(short roll) {
        this.roll = roll;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
