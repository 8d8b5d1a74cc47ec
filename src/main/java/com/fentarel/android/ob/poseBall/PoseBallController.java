package com.fentarel.android.ob.poseBall;

public interface PoseBallController {

    // public interface to handle the first point
    void setFirstPoint(double latitude, double longitude);

    void setTracking(boolean tracking);

    // public interface to handle the second point
    void setSecondPoint(double latitude, double longitude);

    // public interface to handle the attitude
    void setAttitude(float yaw, float pitch, float roll);

    /**
     * AbstractPoseBallController ignores point and attitude updates until start; stop pushes a
     * disabled refresh.
     */
    void start();

    void stop();
}
