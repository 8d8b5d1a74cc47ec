/*
 * Ring layer of the compass ball. It draws a compass image scaled to the layer box and rotated by
 * rotation, with a car image centered on top, and the whole box centered on the canvas.
 */
package com.fentarel.android.ob.compassBall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.fentarel.android.ob.R;

public class CompassCircleScale extends CompassBallLayer {

    private static final int SCALE_COLOR = Color.parseColor("#ffffff");

    private Paint paint;
    private Path circlePath;

    private Bitmap compassBitmap;
    private Bitmap carBitmap;

    @Override
    void onSizeChanged() {
        // Stroke grows with size: radius 228 gives 228 / 80 + 1, about 3.85 px. The circle is
        // inset by half of it so the stroke stays inside the box.
        float strokeWidth = getRadius() / 80 + 1;
        circlePath = new Path();
        circlePath.addCircle(width / 2, height / 2, getRadius() - strokeWidth / 2, Path.Direction.CW);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(SCALE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // Bitmaps are decoded again on each size change, and the context must be attached first.
        compassBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_follow_car_compass_ball);
        carBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_follow_car_car);
    }

    @Override
    void draw(Canvas canvas) {
        float centerX = getCenterX(canvas);
        float centerY = getCenterY(canvas);
        canvas.save();
        // Moves the box's top-left so its center lands on the canvas center: a 456 px box on a 600
        // by 800 canvas shifts by (72, 172).
        canvas.translate(-width / 2 + centerX, -height / 2 + centerY);

        //Draw the picture of compass ball
        float centerXBitmap = width / 2;
        float centerYBitmap = height / 2;
        int halfCompassWidth = compassBitmap.getWidth() / 2;
        int halfCompassHeight = compassBitmap.getHeight() / 2;
        float cLeft = centerXBitmap - carBitmap.getWidth() / 2;
        float cTop = centerYBitmap - carBitmap.getHeight() / 2;

        Matrix matrix = new Matrix();
        matrix.postScale(width / compassBitmap.getWidth(), height / compassBitmap.getHeight());
        matrix.postRotate(rotation, centerXBitmap, centerYBitmap);
        canvas.drawBitmap(compassBitmap, matrix, paint);

        Matrix mMatrix = new Matrix();
        matrix.postScale(width / carBitmap.getWidth(), height / carBitmap.getHeight());
        // mMatrix holds only this translation, so the car image is drawn at its own pixel size,
        // centered in the box.
        mMatrix.postTranslate(cLeft, cTop);
        canvas.drawBitmap(carBitmap, mMatrix, paint);

        canvas.restore();
    }
}
