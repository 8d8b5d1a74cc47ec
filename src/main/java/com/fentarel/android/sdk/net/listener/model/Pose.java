package com.fentarel.android.sdk.net.listener.model;

/** Message 32: six floats. */
public class Pose {
    private float s;
    private float x;
    private float y;
    private float z;
    private float pitch;
    private float yaw;

    public float getS() {
        return s;
    }

    public void setS(float s) {
        this.s = s;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }
}
