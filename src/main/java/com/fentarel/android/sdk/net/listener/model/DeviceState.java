package com.fentarel.android.sdk.net.listener.model;

/** Message 33 (GLOBAL_POSITION_INT): d1 latitude and d2 longitude in degrees x 1e7, d3 altitude, d4 relative altitude, s1..s3 velocities. */
public class DeviceState {
    private int d1;
    private int d2;
    private int d3;
    private int d4;
    private short s1;
    private short s2;
    private int s3;

    public int getD1() {
        return d1;
    }

    public void setD1(int d1) {
        this.d1 = d1;
    }

    public int getD2() {
        return d2;
    }

    public void setD2(int d2) {
        this.d2 = d2;
    }

    public int getD3() {
        return d3;
    }

    public void setD3(int d3) {
        this.d3 = d3;
    }

    public int getD4() {
        return d4;
    }

    public void setD4(int d4) {
        this.d4 = d4;
    }

    public short getS1() {
        return s1;
    }

    public void setS1(short s1) {
        this.s1 = s1;
    }

    public short getS2() {
        return s2;
    }

    public void setS2(short s2) {
        this.s2 = s2;
    }

    public int getS3() {
        return s3;
    }

    public void setS3(int s3) {
        this.s3 = s3;
    }

    public int getLatitude() {
        return d1;
    }

    public void setLatitude(int latitude) {
        this.d1 = latitude;
    }

    public int getLongitude() {
        return d2;
    }

    public void setLongitude(int longitude) {
        this.d2 = longitude;
    }

    public int getLat() {
        return d1;
    }

    public int getLng() {
        return d2;
    }
}
