/*
 * Base for one drawn layer of the compass ball. It holds the layer's size, derived radius and half
 * diagonal, an offset from the canvas center, and the rotation, scale, value array and flags that
 * subclasses read when drawing.
 */
package com.fentarel.android.ob.compassBall;

import android.content.Context;
import android.graphics.Canvas;

public abstract class CompassBallLayer {
    float width;
    float height;
    float radius;
    float halfDiagonal;
    float offsetX;
    float offsetY;
    Context context;
    float[] values = new float[3];
    float scale;

    boolean enabled;

    float rotation;

    boolean visible;

    CompassBallLayer() {
    }

    void attachContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The arithmetic is integer: 45 by 45 gives radius 22 and half diagonal sqrt(4050) / 2,
        // about 31.8.
        radius = Math.min(width, height) / 2;
        halfDiagonal = (float) Math.sqrt(width * width + height * height) / 2;
        // Subclasses decode resources here, so attachContext must come first.
        onSizeChanged();
    }

    void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    void setOffsetY(float offsetY) {
        // Stored negated because canvas y grows downward, so a positive value moves the layer up.
        this.offsetY = - offsetY;
    }

    void setValues(float... values) {
        this.values = values;
    }

    float getRadius() {
        return radius;
    }

    float getHalfDiagonal() {
        return halfDiagonal;
    }

    abstract void onSizeChanged();

    abstract void draw(Canvas canvas);

    float getCenterX(Canvas canvas) {
        return canvas.getWidth() / 2f;
    }

    float getCenterY(Canvas canvas) {
        return canvas.getHeight() / 2f;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }
}
