/*
 * Commands a compass ball accepts: start, stop, visibility, target and point positions, device
 * attitude and the aimed flag.
 */
package com.fentarel.android.ob.compassBall;

public interface CompassBallControl {
    void onStart();
    void setVisible(boolean visible);
    void onAim(double lat, double lng);
    void onAttitude(float yaw, float roll, float pitch);
    void stopDispatch();
    void onPoint(double lat, double lng);
    void setAimed(boolean newValue);
}
