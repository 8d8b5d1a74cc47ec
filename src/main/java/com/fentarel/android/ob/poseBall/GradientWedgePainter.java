/*
 * Draws a filled arrowhead marker with a fading green beam that moves with the pose ball's second
 * offset and turns by vector[0] degrees. init builds four polygons from fractions of the box
 * height, each with its own paint. draw stacks them at the canvas centre plus offsetX/offsetY,
 * rotated about the box centre. Nothing is drawn while the painter is inactive.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

class GradientWedgePainter extends BallRenderer {
    /**
     * Paints, paths and weColors are parallel arrays indexed 0 to 3; init uses the paths array
     * length for the loop, so the three arrays must stay the same size.
     */
    private Paint[] wePaints = new Paint[4];
    private Path[] wePaths = new Path[4];
    private int[] weColors;

    GradientWedgePainter() {
        weColors = new int[]{Color.parseColor("#00ff00"), Color.parseColor("#67cfff"), Color.parseColor("#1bb7ff"), Color.parseColor("#0ea0fd")};
    }

    @Override
    void init() {
        int x;
        for(x = 0; x < this.wePaths.length; ++x) {
            this.wePaints[x] = new Paint();
            this.wePaints[x].setAntiAlias(true);
            this.wePaints[x].setStyle(Paint.Style.FILL);
            this.wePaints[x].setColor(this.weColors[x]);
            this.wePaths[x] = new Path();
        }
        // The heights are in ninths so that y1 + y3 + y2 equals the full height and y1 + y3 equals
        // 6/9 of it. For height 90: y1 = 40, y3 = 20, y2 = 30 and y4 = 60.
        float offset = this.width;
        float y1 = this.height * 4.0F / 9.0F;
        float y3 = this.height * 2.0F / 9.0F;
        float y2 = this.height * 3.0F / 9.0F;
        float y4 = this.height * 6.0F / 9.0F;
        // The shader runs from 6/9 of the height down to -6/9 of it, with stops at 0, 0.3 and 1,
        // so the beam is opaque green at its lower point and transparent at its far end above the
        // box.
        Shader shader = new LinearGradient(0.0F, y1 + y3, 0.0F, -y4, new int[]{Color.parseColor("#ff00ff00"), Color.parseColor("#8000ff00"), Color.parseColor("#0000ff00")}, new float[]{0.0F, 0.3F, 1.0F}, Shader.TileMode.CLAMP);
        this.wePaints[0].setShader(shader);
        // The beam is a triangle with its point at (w/2, 6h/9) that opens upward beyond the box.
        // With width 60 and height 90 its corners are (30, 60), (-15, -60) and (75, -60).
        this.wePaths[0].moveTo(offset / 2.0F, y1 + y3);
        this.wePaths[0].rLineTo(-offset * 3.0F / 4.0F, -(y1 + y3 + y2) * 12.0F / 9.0F);
        this.wePaths[0].rLineTo(offset * 6.0F / 4.0F, 0.0F);
        this.wePaths[0].rLineTo(-offset * 3.0F / 4.0F, (y1 + y3 + y2) * 12.0F / 9.0F);
        this.wePaths[0].close();
        // The left half of the arrowhead: with width 60 and height 90, it goes from (0, 90) to the
        // tip (30, 0) and back down to (30, 40).
        this.wePaths[1].moveTo(0.0F, y1 + y3 + y2);
        this.wePaths[1].rLineTo(offset / 2.0F, -(y1 + y3 + y2));
        this.wePaths[1].rLineTo(0.0F, y1);
        this.wePaths[1].close();
        // The right half mirrors the left: from (w, h) to the tip and then down to (w/2, 4h/9).
        this.wePaths[2].moveTo(offset, y1 + y3 + y2);
        this.wePaths[2].rLineTo(-offset / 2.0F, -(y1 + y3 + y2));
        this.wePaths[2].rLineTo(0.0F, y1);
        this.wePaths[2].close();
        // The notch at the base: with width 60 and height 90, it runs from (0, 90) to (30, 40) to
        // (60, 90) to (30, 60), filling between the two halves.
        this.wePaths[3].moveTo(0.0F, y1 + y3 + y2);
        this.wePaths[3].rLineTo(offset / 2.0F, -(y3 + y2));
        this.wePaths[3].lineTo(offset, y1 + y3 + y2);
        this.wePaths[3].rLineTo(-offset / 2.0F, -y2);
        this.wePaths[3].close();
    }

    @Override
    void draw(Canvas canvas) {
        if(!this.active) {
            return ;
        }
        float centerX = this.getCenterX(canvas) + offsetX;
        float centerY = this.getCenterY(canvas) + offsetY;
        float rotation = 0.0F;
        if(this.vector.length > 0) {
            rotation = this.vector[0];
        }

        int i;
        canvas.save();
        canvas.translate(-this.width / 2.0F + centerX, -this.height / 2.0F + centerY);
        canvas.rotate(rotation, this.width / 2.0F, this.height / 2.0F);
        // Paths are drawn in index order, so the beam lies underneath the arrowhead pieces and the
        // notch is painted last.
        for(i = 0; i < this.wePaths.length; ++i) {
            canvas.drawPath(this.wePaths[i], this.wePaints[i]);
        }
        canvas.restore();
    }
}
