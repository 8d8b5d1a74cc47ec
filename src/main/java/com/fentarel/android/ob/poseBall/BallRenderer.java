/*
 * Base for the ball shapes. setSize stores the box, derives the radius and half diagonal, then
 * calls the subclass init so it can rebuild paints and paths for the new size. draw
 * implementations can use the canvas centre plus the stored offsets.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;

/**
 * Base class to render the ball
 */
abstract class BallRenderer {

    float width;
    float height;
    float radius;
    float halfDiagonal;
    float offsetX;
    float offsetY;
    float[] vector = new float[3];
    boolean active;

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Integer division happens before widening: 101×200 gives radius 50.
        radius = Math.min(width, height) / 2;
        // A 300×400 box gives a half diagonal of 250.
        halfDiagonal = (float) Math.sqrt(width * width + height * height) / 2;
        init();
    }

    void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    void setOffsetY(float offsetY) {
        // Negated because canvas y grows downward, so a positive offset moves the ball up.
        this.offsetY = -offsetY;
    }

    void setVector(float... vector) {
        this.vector = vector;
    }

    //////////////////////////////////////////////////////////////////

    float getRadius() {
        return radius;
    }

    float getHalfDiagonal() {
        return halfDiagonal;
    }

    float getCenterX(Canvas canvas) {
        return canvas.getWidth() / 2.0f;
    }

    float getCenterY(Canvas canvas) {
        return canvas.getHeight() / 2.0f;
    }

    //////////////////////////////////////////////////////////////////

    void setActive(boolean active) {
        this.active = active;
    }

    //////////////////////////////////////////////////////////////////

    abstract void init();

    abstract void draw(Canvas canvas);
}
