/*
 * Receives, on each CompassNIndicator draw, its size, anchor, shifted center, the canvas center,
 * radius, scale and yaw.
 */
package com.fentarel.android.ob.compassBall;

public interface CompassBallUpdateListener {
    void onDataUpdate(float width, float height, boolean anchorPending, boolean enabled, float anchorX, float anchorY, float finalDx, float finalDy, float centerXImage, float centerYImage, float radius, float scale, float yaw);
}
