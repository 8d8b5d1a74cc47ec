/*
 * Receives the pose ball values for one update; the boolean with each item is false when the
 * controller is stopped or that point is not valid.
 */
package com.fentarel.android.ob.poseBall;

public interface PoseBallDataSetter {

    void setVisible(boolean visible);

    void setHeading(boolean enabled, float degree);

    void setYawPitchRoll(boolean enabled, float yaw, float pitch, float roll);

    void setFirstOffset(boolean enabled, float x, float y);

    void setSecondOffset(boolean enabled, float x, float y);

    void setReference(boolean enabled, float x, float y);

    void setRatio(boolean enabled, final float distance);

    void setOutOfBounds(boolean outOfBounds);

    /**
     * DataHandler calls this last, after all the setters for a message.
     */
    void commit();

    void setTracking(boolean tracking);
}
