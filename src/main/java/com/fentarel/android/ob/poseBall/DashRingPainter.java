/*
 * Paints concentric dashed circles inside a circular clip, forming the ring layer of the pose
 * ball. init must run first because it builds the clip path and dashed paint from width, height
 * and getRadius. draw then centres the painter's box on the canvas and takes the ring spacing from
 * vector[0], falling back to a third of the radius when no positive value is set.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

class DashRingPainter extends BallRenderer {
    private static final int dashColor = Color.parseColor("#66ffffff");
    private Paint dashPaint;
    private Path clipPath;

    @Override
    void init() {
        // The stroke grows slowly with size: a radius of 80 gives 2 px and a radius of 160 gives 3
        // px. The clip circle is shrunk by half a stroke so the outermost ring is not cut off at
        // the box edge.
        float lineWidth = this.getRadius() / 80.0F + 1.0F;
        this.clipPath = new Path();
        this.clipPath.addCircle(this.width / 2.0F, this.height / 2.0F, this.getRadius() - lineWidth / 2.0F, Path.Direction.CW);
        this.dashPaint = new Paint();
        this.dashPaint.setAntiAlias(true);
        this.dashPaint.setColor(dashColor);
        this.dashPaint.setStyle(Paint.Style.STROKE);
        this.dashPaint.setStrokeWidth(lineWidth);
        // Dash and gap are each twice the stroke width, so a 2 px line gives 4 px dashes with 4 px
        // gaps.
        this.dashPaint.setPathEffect(new DashPathEffect(new float[]{lineWidth * 2.0F, lineWidth * 2.0F}, 1.0F));
    }

    @Override
    void draw(Canvas canvas) {
        float centerX = this.getCenterX(canvas);
        float centerY = this.getCenterY(canvas);
        canvas.save();
        // Moves the painter's local box so that its centre lands on getCenterX/getCenterY; the
        // clip and every circle are expressed in that local box.
        canvas.translate(-this.width / 2.0F + centerX, -this.height / 2.0F + centerY);
        canvas.clipPath(this.clipPath);
        float fStep;
        // Requiring vector[0] > 0 keeps the loop bound finite, because a zero step would divide
        // the radius by zero.
        if(vector.length > 0 && this.vector[0] > 0) {
            fStep = this.vector[0];
        } else {
            fStep = getRadius()/3.0F;
        }

        int i;
        // The ring count is the radius divided by the step, truncated. For example, radius 90 with
        // step 30 draws rings at 30, 60 and 90, and a step of radius/5 gives five rings.
        for(i = 0; i < (int)(getRadius()/fStep); ++i) {
            canvas.drawCircle(this.width / 2.0F, this.height / 2.0F, fStep * (float)(i + 1), this.dashPaint);
        }
        canvas.restore();
    }
}
