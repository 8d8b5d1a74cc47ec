/*
 * Paints an attitude indicator inside a circular clip. The whole disc is first shaded dark, and
 * then, when the painter is active, a translucent band is drawn whose edge tilts with roll
 * (vector[0]) and rises or sinks with pitch (vector[1]), both in degrees. init must run before
 * draw to build the clip and the paint.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

class HorizonPainter extends BallRenderer {
    private static final int shadeColor = Color.parseColor("#99000000");
    private static final int horizonColor = Color.parseColor("#5900ffa8");
    private Path clipPath;
    private Paint fillPaint;

    @Override
    void init() {
        // The stroke width and clip radius use the same formula as the dashed-ring painter, so
        // both discs line up.
        float lineWidth = this.getRadius() / 80.0F + 1.0F;
        this.clipPath = new Path();
        this.clipPath.addCircle(this.width / 2.0F, this.height / 2.0F, this.getRadius() - lineWidth / 2.0F, Path.Direction.CW);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(horizonColor);
    }

    @Override
    void draw(Canvas canvas) {
        float canvasWidth = (float)canvas.getWidth();
        float canvasHeight = (float)canvas.getHeight();
        float centerX = this.getCenterX(canvas);
        float centerY = this.getCenterY(canvas);
        canvas.save();
        float translateX = -this.width / 2.0F + centerX;
        canvas.translate(translateX, -this.height / 2.0F + centerY);
        canvas.clipPath(this.clipPath);
        // The shade fills the whole clipped disc even when the painter is inactive, so an inactive
        // horizon shows as a plain dark disc.
        canvas.drawColor(shadeColor);
        if(!this.active) {
            // restore is needed before this early return so the save/restore pairs on the shared
            // canvas stay balanced.
            canvas.restore();
            return ;
        }

        float roll = 0.0F;
        float pitch = 0.0F;
        if(vector.length > 0)
            roll = vector[0];
        if(vector.length > 1)
            pitch = vector[1];

        canvas.rotate(roll, this.width / 2.0F, this.height / 2.0F);
        // the filled area rises or sinks with the pitch
        float offsetY = (pitch / 90.0F + 1) * getRadius();
        // The top edge sits at 2·getRadius − offsetY, which works out to getRadius −
        // pitch/90·getRadius. Pitch 0 puts it getRadius from the top of the box, pitch 90 at 0
        // (the disc is filled) and pitch −90 at 2·getRadius (the disc is empty). The other three
        // edges reach far past the box so the rotated rectangle still covers the clip.
        canvas.drawRect(-translateX * 2.0F, (getRadius() * 2 - offsetY), canvasWidth * 1.5F, canvasHeight * 1.5F, fillPaint);
        canvas.restore();
    }
}
