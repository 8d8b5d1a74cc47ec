/*
 * Receives computed compass-ball values from the dispatcher's worker thread. Each show flag says
 * whether that part is displayed, and invalidateView requests a redraw afterwards; CompassBallView
 * supplies the implementation.
 */
package com.fentarel.android.ob.compassBall;

public interface CompassBallDataSetter {
    void setYawShown(boolean shown);
    void setHeadingAngle(boolean show, float headingAuto);
    void setAimAngles(boolean show, float aimX, float aimY);
    void setAttitudeAngles(boolean show, float yaw, float roll, float pitch);
    void setRollShown(boolean show);
    void setOffsetAngle(boolean show, float angle);
    void setPointAngles(boolean show, float aPtX, float aPtY);
    void setAimed(boolean aimed);
    void setOwnAngles(boolean show, float x, float y);
    void invalidateView();

    void setLocked(boolean show);
}
