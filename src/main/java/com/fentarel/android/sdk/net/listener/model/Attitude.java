package com.fentarel.android.sdk.net.listener.model;

/** Message 22 as TelemetryDispatcher decodes it: altitude, velocities, 16 raw bytes, flight state. */
public class Attitude {
    private float altitude;
    private int vx;
    private int vy;
    private byte[] rawBytes;
    private int flightState;

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public int getVx() {
        return vx;
    }

    public void setVx(int vx) {
        this.vx = vx;
    }

    public int getVy() {
        return vy;
    }

    public void setVy(int vy) {
        this.vy = vy;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public int getFlightState() {
        return flightState;
    }

    public void setFlightState(int flightState) {
        this.flightState = flightState;
    }
}
