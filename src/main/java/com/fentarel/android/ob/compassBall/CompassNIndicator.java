/*
 * Indicator layer that tracks where the N marker belongs. draw takes the canvas center plus the
 * offsets set by the view and remembers the first off-center position as an anchor. It then hands
 * size, anchor, position, radius, scale and yaw to the update listener instead of drawing on the
 * canvas.
 */
package com.fentarel.android.ob.compassBall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fentarel.android.ob.R;

public class CompassNIndicator extends CompassBallLayer {

    private Paint textPaint;
    private Paint strokePaint;
    private Paint fillPaint;
    private Rect textBounds;

    private Bitmap droneBitmap;

    private CompassBallUpdateListener updateListener;

    public void setListener(CompassBallUpdateListener l) {
        this.updateListener = l;
    }

    private float anchorX;
    private float anchorY;

    private float strokeWidth;

    private static final int FILL_COLOR = Color.parseColor("#66000000");
    private static final int STROKE_COLOR = Color.parseColor("#5900ffa8");

    public CompassNIndicator() {
        textBounds = new Rect();
    }

    @Override
    void onSizeChanged() {
        // Sizes follow the layer radius: a 60 px box has radius 30, giving stroke 4 and text size
        // 36.
        strokeWidth = getRadius() / 10 + 1;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(FILL_COLOR);
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(STROKE_COLOR);
        textPaint = new Paint(fillPaint);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getRadius() * 1.2f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Measures the letter so its bounds are ready before any draw.
        textPaint.getTextBounds("N", 0, 1, textBounds);

        droneBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_follow_car_drone);
    }

    private boolean anchorPending = true;
    @Override
    void draw(Canvas canvas) {
        // A hidden layer skips the listener call as well.
        if(!visible) return;
        float centerX = getCenterX(canvas) + offsetX;
        float centerY = getCenterY(canvas) + offsetY;
        // Yaw is the first value passed to setValues, or 0 if the array is empty.
        float yaw = values.length > 0 ? values[0] : 0f;
        // remember the first non-zero position as anchor
        if(anchorPending && (offsetX != 0 || offsetY != 0)) {
            // The anchor is fixed once and not moved by later offsets; until then the listener
            // sees anchorPending true and an anchor of 0, 0.
            anchorPending = false;
            anchorX = centerX;
            anchorY = centerY;
        }
        float drawX = anchorX;
        int halfDroneWidth = droneBitmap.getWidth() / 2;
        float drawY = anchorY;
        int halfDroneHeight = droneBitmap.getHeight() / 2;
        // Without a listener, draw has no visible effect.
        if(updateListener != null) {
            updateListener.onDataUpdate(width, height, anchorPending, enabled, anchorX, anchorY, centerX, centerY, getCenterX(canvas), getCenterY(canvas), getRadius(), scale, yaw);
        }
    }
}
