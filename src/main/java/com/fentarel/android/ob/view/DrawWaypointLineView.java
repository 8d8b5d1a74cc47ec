/*
 * Lets the user draw a freehand line with one finger and reports the points sampled along it.
 * onTouchEvent routes each touch action to one of three path methods: press goes to startPath,
 * move to extendPath, and release or cancel to finishPath. These build a smoothed Path that onDraw
 * paints. Every event triggers invalidate, so the stroke shows while it is drawn. On release or
 * cancel the collected points go to the listener before the path is ended.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DrawWaypointLineView extends View {
    private float lastX, lastY;
    /**
     * Coordinates of the latest touch event, overwritten on every event.
     */
    public float touchX;
    public float touchY;

    private final float touchSlop;

    private Paint paint;

    private Canvas bitmapCanvas;
    private Path path;

    private ArrayList<Point> points;

    private OnDrawFinishListener drawFinishListener;

    public interface OnDrawFinishListener {
        /**
         * draw finished
         *
         * @param points the points on the line
         */
        void onDrawFinished(List<Point> points);
    }

    public void setOnDrawFinishListener(OnDrawFinishListener listener) {
        this.drawFinishListener = listener;
    }

    public DrawWaypointLineView(Context context) {
        this(context, null);
    }

    public DrawWaypointLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawWaypointLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Three times the system touch slop. With a system slop of 8 px, a move must reach 24 px
        // from the last accepted point on at least one axis to count.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
        init();
    }

    private void init() {
        points = new ArrayList<>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#00E899"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
        bitmapCanvas = new Canvas();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    private void startPath(float x, float y) {
        // Clears the previous line's points. A listener that kept the list passed to
        // onDrawFinished sees it emptied at the next press.
        points.clear();
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void extendPath(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= touchSlop || dy >= touchSlop) {
            // Smooths the curve by using the last accepted point as the control point and the
            // midpoint to the new point as the end, so the drawn path trails the finger by half a
            // step. Only accepted moves add a point; the press point is never in the list.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            points.add(new Point((int) x, (int) y));
        }
    }

    private void finishPath(float x, float y) {
        // Extends the curve to the release position, then resets the path, so the invalidate that
        // follows in onTouchEvent repaints the view without the stroke.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        bitmapCanvas.drawPath(path, paint);
        path.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPath(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                extendPath(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyDrawFinished();
                finishPath(touchX, touchY);
                break;
        }
        invalidate();
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    private void notifyDrawFinished() {
        // A tap, or a stroke that never passed the slop, has no points and is not reported. The
        // listener receives the view's own list, not a copy.
        if ((points.size() == 0) || (drawFinishListener == null)) {
            return;
        }
        drawFinishListener.onDrawFinished(points);
    }
}
