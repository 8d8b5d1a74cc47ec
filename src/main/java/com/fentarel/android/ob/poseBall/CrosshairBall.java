/*
 * Draws a fixed crosshair: a circle, a horizontal line, a vertical line and a downward triangle at
 * the top edge. Everything is clipped to the circle and centred on the canvas. init builds the
 * paths and paints from the size given to setSize, and draw ignores active and the offsets.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Crosshair ball with a heading arrow at the top
 */
public class CrosshairBall extends BallRenderer {

    private static final int LIGHT_COLOR = Color.parseColor("#66ffffff");
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#99ffffff");

    private Paint linePaint;
    private Paint arrowPaint;
    private Path circlePath;
    private Path arrowPath;
    private int arrowWidth, arrowHeight;

    @Override
    void init() {
        circlePath = new Path();
        circlePath.addCircle(width / 2.0f, height / 2.0f, getRadius(), Path.Direction.CW);

        // The arrow scales with the ball: radius 150 gives 150/15 + 1 = 11.
        arrowWidth = (int) ((getRadius() / 15) + 1);
        arrowHeight = (int) ((getRadius() / 15) + 1);

        arrowPath = new Path();
        // A triangle with its base along the top edge, centred horizontally, and its tip pointing
        // down to y = arrowHeight.
        arrowPath.moveTo(width / 2f - arrowWidth / 2, 0);
        arrowPath.rLineTo(arrowWidth, 0);
        arrowPath.lineTo(width / 2f, arrowHeight);
        arrowPath.close();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(LIGHT_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        // Radius 150 gives a 2.875 px stroke.
        linePaint.setStrokeWidth((getRadius() / 80) + 1);

        arrowPaint = new Paint(linePaint);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setColor(HIGHLIGHT_COLOR);
    }

    @Override
    void draw(Canvas canvas) {
        float cx = getCenterX(canvas);
        float cy = getCenterY(canvas);

        canvas.save();
        // Moves the width×height box so its centre lands on the canvas centre; restore later
        // undoes both this and the clip.
        canvas.translate(-width / 2f + cx, -height / 2f + cy);
        canvas.clipPath(circlePath);
        //draw horizontal line
        canvas.drawLine(0, height / 2f, width, height / 2f, linePaint);
        //draw vertical line below the arrow
        canvas.drawLine(width / 2f, arrowHeight, width / 2f, height, linePaint);
        //draw circle
        canvas.drawCircle(width / 2f, height / 2f, getRadius(), linePaint);
        //draw arrow
        canvas.drawPath(arrowPath, arrowPaint);
        canvas.restore();
    }
}
