/*
 * Draws a triangle filled with a green gradient that points from the pose ball centre and turns by
 * vector[0] degrees. init builds the triangle with its base along y = 0 and its apex at (width/2,
 * height). draw places that apex at the canvas centre plus the offsets and rotates around it.
 * Nothing is drawn while the painter is inactive.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

class DirectionPointerPainter extends BallRenderer {
    private Paint gradientPaint;
    private Path trianglePath;
    private int[] gradientColors;

    DirectionPointerPainter() {
        // The two gradient colours are set here so they exist before init builds the shader.
        gradientColors = new int[] {Color.parseColor("#ee00E999"), Color.parseColor("#3300E999")};
    }

    @Override
    void init() {
        gradientPaint = new Paint();
        // The gradient runs from y = height (the denser colour) to y = 0, so the apex is strong
        // and the base fades out.
        Shader shader = new LinearGradient(0.0F, height, 0.0F, 0.0F, gradientColors, null, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
        gradientPaint.setAntiAlias(true);
        trianglePath = new Path();
        trianglePath.rLineTo(width, 0.0F);
        trianglePath.rLineTo(-width / 2.0F, height);
        trianglePath.close();
    }

    @Override
    void draw(Canvas canvas) {
        if(!active)
            return ;
        float fAngle = vector.length > 0 ? vector[0] : 0.0F;
        canvas.save();
        // The translation is chosen so the apex (width/2, height) lands exactly on the canvas
        // centre shifted by offsetX/offsetY, which is also the rotation pivot used below.
        canvas.translate(canvas.getWidth() / 2 + offsetX - width / 2.0F,
                canvas.getHeight() / 2 + offsetY - height);
        canvas.rotate(fAngle,  width / 2.0F, height);
        canvas.drawPath(trianglePath, gradientPaint);
        canvas.restore();
    }

}
