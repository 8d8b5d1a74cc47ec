/*
 * Draws a shaded disc with a stroked ring and a white N centred on it. It is placed at the canvas
 * centre plus the stored offsets and is drawn only while active.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Ball labelled with [N]
 */
class NorthBall extends BallRenderer {

    private static final int SHADOW_COLOR = Color.parseColor("#66000000");
    private static final int RING_COLOR = Color.parseColor("#5900ffa8");

    private Paint fillPaint;
    private Paint ringPaint;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    private float strokeWidth;

    @Override
    void init() {
        // Radius 50 gives a 6 px stroke.
        strokeWidth = getRadius() / 10 + 1;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(SHADOW_COLOR);

        ringPaint = new Paint(fillPaint);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(RING_COLOR);

        textPaint = new Paint(fillPaint);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);
        // Radius 50 gives 60 px text.
        textPaint.setTextSize(getRadius() * 1.2f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The N glyph's bounds are measured once here because the text never changes.
        textPaint.getTextBounds("N",0, 1,textBounds);
    }

    @Override
    void draw(Canvas canvas) {
        if (!active) return;

        float cx = getCenterX(canvas) + offsetX;
        float cy = getCenterY(canvas) + offsetY;

        // The disc stops at the ring's inner edge: radius 50 with stroke 6 gives a disc of 47 and
        // a ring spanning 47 to 53.
        canvas.drawCircle(cx, cy, getRadius() - strokeWidth / 2, fillPaint);

        canvas.drawCircle(cx, cy, getRadius(), ringPaint);

        // Subtracting the glyph's vertical centre shifts the baseline so the N is centred on cy;
        // Align.CENTER centres it on cx.
        canvas.drawText("N", cx, cy - textBounds.exactCenterY(), textPaint);
    }

}
