/*
 * Draws an interactive chart with a dashed border, axes through the middle, a dashed
 * corner-to-corner diagonal, and two quadratic curves that meet at the center. One curve runs from
 * the center to the top-right corner and the other from the bottom-left corner to the center. A
 * drag that starts in the upper-right or lower-left quarter becomes an angle clamped to 0–90
 * degrees. getArcPoint and getMirroredArcPoint turn that angle into control points that are
 * point-symmetric about the center, and angleToRatio turns it into currentRatio. The listener gets
 * that ratio on each scroll step and triangleRatio of it on release, while setRatio and
 * onSizeChanged go back from a ratio to control points through placeControlPoints.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.DebugConfig;

import java.math.BigDecimal;

public class ExpChartView extends View implements View.OnTouchListener {
    // touch modes
    private static final int TOUCH_FIRST_QUADRANT = 10001;
    private static final int TOUCH_THIRD_QUADRANT = 10002;
    private static final int TOUCH_OUT_OF_VIEW = 10003;

    // key points
    private Point pointAt0, pointAt90;
    private Point pointAt180, pointAt270;
    //control points of the curves
    private int ctrlX1, ctrlY1;
    private int ctrlX2, ctrlY2;
    private int strokeWidth = 1;
    private Paint paint;
    //axis dash line
    private int dashOn = 1;
    private int dashOff = 1;
    //text size of the axis labels
    private int textSize = 20;
    /**
     * Pixel gap between the left edge or the vertical axis and the axis labels.
     */
    private int labelOffset;
    private int color;
    private int curveColor;
    private double angle0;
    private double angle90;
    private double angle180;
    private double angle270;
    private GestureDetector gestureDetector;
    private int touchMode;
    /**
     * True only while the current gesture began inside the upper-right or lower-left quarter;
     * onScroll ignores movement otherwise.
     */
    private boolean dragEnabled = false;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Cached from the view size at each onDown, so onScroll measures angles against the size
        // at the start of the gesture.
        int centerX = 0, centerY = 0, width = 0, height = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            width = getWidth();
            height = getHeight();
            centerX = width / 2;
            centerY = height / 2;

            float x = e.getX();
            float y = e.getY();

            // A touch exactly at x 0, x centerX or y centerY falls into an out-of-view branch, so
            // a touch on an axis starts no drag.
            if (x > 0 && x < centerX) {
                // touch third quadrant
                if (y > centerY) {
                    dragEnabled = true;
                    touchMode = TOUCH_THIRD_QUADRANT;
                } else {
                    dragEnabled = false;
                    touchMode = TOUCH_OUT_OF_VIEW;
                }
            } else if (x > centerX && x < getWidth()) {
                // touch first quadrant
                if (y < centerY) {
                    dragEnabled = true;
                    touchMode = TOUCH_FIRST_QUADRANT;
                } else {
                    dragEnabled = false;
                    touchMode = TOUCH_OUT_OF_VIEW;
                }
            } else {
                dragEnabled = false;
                touchMode = TOUCH_OUT_OF_VIEW;
            }
            // This return value only affects the detector's result for the down event; onTouch
            // ignores it and returns true itself, so later moves still reach onScroll.
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!dragEnabled) {
                return true;
            }
            if (touchMode == TOUCH_FIRST_QUADRANT) {
                float x = e2.getX();
                float y = e2.getY();
                // Screen y is flipped so that upward is positive: a finger straight right of
                // center gives 0 degrees and straight above gives 90. Positions outside the
                // quarter are clamped to the nearest edge.
                double angle = Math.atan2(centerY - y, x - centerX);
                double degree = Math.toDegrees(angle);
                if (degree > 90.0) {
                    degree = 90.0;
                    angle = Math.toRadians(degree);
                }
                if (degree < 0.0) {
                    degree = 0.0;
                    angle = Math.toRadians(degree);
                }
                Point point = getArcPoint(angle, centerX);
                // The same angle places both control points, so the lower-left curve mirrors the
                // upper-right one through the center.
                Point rPoint = getMirroredArcPoint(angle, centerX);
                ctrlX1 = point.x;
                ctrlY1 = point.y;
                ctrlX2 = rPoint.x;
                ctrlY2 = rPoint.y;
                currentRatio = angleToRatio(degree);
                if (chartListener != null) {
                    chartListener.onRatioChanged(currentRatio);
                }
                postInvalidate();
            } else if (touchMode == TOUCH_THIRD_QUADRANT) {
                float x = e2.getX();
                float y = e2.getY();
                // The finger is reflected through the center so the lower-left quarter uses the
                // same 0 to 90 range: straight left of center gives 0 and straight below gives 90.
                double angle = Math.atan2(y - centerY, centerX - x);
                double degree = Math.toDegrees(angle);
                if (degree > 90.0) {
                    degree = 90.0;
                    angle = Math.toRadians(degree);
                }
                if (degree < 0.0) {
                    degree = 0.0;
                    angle = Math.toRadians(degree);
                }
                Point point = getArcPoint(angle, centerX);
                Point rPoint = getMirroredArcPoint(angle, centerX);
                ctrlX1 = point.x;
                ctrlY1 = point.y;
                ctrlX2 = rPoint.x;
                ctrlY2 = rPoint.y;
                currentRatio = angleToRatio(degree);
                if (chartListener != null) {
                    chartListener.onRatioChanged(currentRatio);
                }
                postInvalidate();
            }
            return true;
        }
    };
    private OnChartChangeListener chartListener;
    private double ratio;
    private double currentRatio = 1;

    public ExpChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public ExpChartView(Context context) {
        this(context, null);
    }

    public ExpChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * readAttributes must run before initPaint, because initPaint copies strokeWidth into the
     * paint; the angles must also be set before the first onSizeChanged uses them.
     */
    private void initView(Context context, AttributeSet attrs) {
        DebugConfig.setDebugEnabled(true);
        // init gesture detector
        initGestureDetector(context);
        //read xml attributes
        readAttributes(context, attrs);
        // init paint
        initPaint();
        // reset angles
        resetAngles();
    }

    private void resetAngles() {
        angle0 = Math.toRadians(0.0);
        angle90 = Math.toRadians(90.0);
        angle180 = Math.toRadians(180.0);
        angle270 = Math.toRadians(270.0);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        //read xml attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpChartView);
        int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = ta.getIndex(i);
            // The case numbers are positions within R.styleable.ExpChartView as returned by
            // getIndex, so reordering that styleable changes which field each attribute sets. Only
            // attributes present in XML are visited, so the rest keep their field defaults; color
            // and curveColor stay 0, which is fully transparent.
            switch (attr) {
                //curve color
                case 0:
                    curveColor = ta.getColor(attr, Color.WHITE);
                    break;
                //dash line style
                case 1:
                    dashOff = ta.getDimensionPixelOffset(attr, 1);
                    break;
                case 2:
                    dashOn = ta.getDimensionPixelOffset(attr, 1);
                    break;
                // coordinate line color
                case 3:
                    color = ta.getColor(attr, Color.WHITE);
                    break;
                //stroke width
                case 4:
                    strokeWidth = ta.getDimensionPixelOffset(attr, 1);
                    break;
                //axis text offset
                case 5:
                    labelOffset = ta.getDimensionPixelOffset(attr, 1);
                    break;
                //axis text size
                case 6:
                    textSize = ta.getDimensionPixelOffset(attr, 20);
                    break;
                default:
                    break;
            }
        }
        ta.recycle();
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
        // The view registers itself as its own touch listener, so onTouch sees every event before
        // onTouchEvent.
        this.setOnTouchListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // centerX is the radius for every arc point and serves as both the horizontal and the
        // vertical center, so the points are laid out in a width-by-width square.
        int centerX = w / 2;
        // With width 200 (radius 100), pointAt0 is (200, 100) and pointAt90 is about (100, 0).
        pointAt0 = getArcPoint(angle0, centerX);
        pointAt90 = getArcPoint(angle90, centerX);

        // tan repeats every 180 degrees, so 180 and 270 give the same offsets as 0 and 90,
        // mirrored: pointAt180 is (0, 100) and pointAt270 is about (100, 200).
        pointAt180 = getMirroredArcPoint(angle180, centerX);
        pointAt270 = getMirroredArcPoint(angle270, centerX);

        // Each resize places the control points at the current ratio, keeping any position set by
        // dragging or by setRatio.
        placeControlPoints(currentRatio, centerX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // One paint is shared by the dashed border, the solid axes and the dashed diagonal, so
        // each step sets its own path effect and style before drawing.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{dashOn, dashOff}, 0);
        paint.setPathEffect(dashPathEffect);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, paint);

        int centerYPoint = measuredHeight / 2;
        int centerXPoint = measuredWidth / 2;
        paint.setPathEffect(null);
        canvas.drawLine(0, centerYPoint, measuredWidth, centerYPoint, paint);
        canvas.drawLine(centerXPoint, 0, centerXPoint, measuredHeight, paint);
        // close() only adds a segment back to the start along the same line, so the path is a
        // single diagonal.
        Path path = new Path();
        path.moveTo(0, measuredHeight);
        path.lineTo(measuredWidth, 0);
        path.close();
        paint.setPathEffect(dashPathEffect);
        canvas.drawPath(path, paint);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so centerYPoint - top puts the "x" baseline one ascent below the
        // horizontal axis. The "y" label sits right of the vertical axis, with its font bottom on
        // the view's bottom edge.
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.bottom;
        int pointX = labelOffset;
        // pointY is used as an x coordinate.
        int pointY = centerXPoint + labelOffset;
        canvas.drawText("x", pointX, (float) centerYPoint - top, paint);
        canvas.drawText("y", pointY, measuredHeight - bottom, paint);

        paint.setDither(true);
        paint.setColor(curveColor);
        paint.setStyle(Paint.Style.STROKE);
        // With the control points on the diagonal, which happens at 45 degrees, both curves come
        // out straight.
        Path curvePath1 = new Path();
        curvePath1.moveTo(centerXPoint, centerYPoint);
        curvePath1.quadTo(ctrlX1, ctrlY1, measuredWidth, 0);
        canvas.drawPath(curvePath1, paint);

        Path curvePath2 = new Path();
        curvePath2.moveTo(0, measuredHeight);
        curvePath2.quadTo(ctrlX2, ctrlY2, centerXPoint, centerYPoint);
        canvas.drawPath(curvePath2, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops parent views, such as scrolling containers, from taking over a gesture that
        // started here.
        getParent().requestDisallowInterceptTouchEvent(true);
        gestureDetector.onTouchEvent(event);
        // The release report fires on every ACTION_UP, including after touches outside the drag
        // quarters; in that case it reports currentRatio as it was before the touch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // touch release event
            if (chartListener != null) {
                double triangleRatio = triangleRatio(currentRatio);
                chartListener.onRatioReleased(triangleRatio);
            }
        }
        return true;
    }

    /**
     * Returns a point on the segment from (2r, r) at 0 degrees to (r, 0) at 90 degrees, since offsetX
     * + offsetY always equals radius. Example: radius 100 at 45 degrees gives (150, 50). That point
     * lies on the corner-to-corner diagonal, which makes the curve straight. An angle whose tan is
     * -1 divides by zero.
     */
    public Point getArcPoint(double angle, int radius) {
        double offsetX = radius / (1 + Math.tan(angle));
        // curve radius's y axis
        double offsetY = Math.tan(angle) * offsetX;
        Point point = new Point();
        // The (int) casts truncate toward zero, so a point can land up to one pixel left of or
        // above its exact position.
        point.set((int) (offsetX + radius), (int) (radius - offsetY));
        return point;
    }

    /**
     * Reflects getArcPoint's result through (radius, radius): radius 100 at 45 degrees gives (50,
     * 150), and 0 degrees gives (0, 100).
     */
    public Point getMirroredArcPoint(double angle, int radius) {
        double offsetX = radius / (1 + Math.tan(angle));
        // curve radius's y axis
        double offsetY = Math.tan(angle) * offsetX;
        Point point = new Point();
        point.set((int) (radius - offsetX), (int) (radius + offsetY));
        return point;
    }

    public void setOnChartChangeListener(OnChartChangeListener listener) {
        this.chartListener = listener;
    }

    /**
     * convert angle in ExpChartView to ratio. <br/>
     * when angle is 0, the ratio is 1. <br/>
     * when angle is 90, the ratio is 0. <br/>
     * max ratio is 1, or min is 0.
     *
     * @param angle angle in ExpChartView
     * @return ratio between 0 and 1
     */
    public static double angleToRatio(double angle) {
        // BigDecimal keeps the double's binary value and ROUND_DOWN truncates it: angle 30 gives 1
        // - 30/90 = 0.666…, which becomes 0.66, and angle 45 gives 0.5.
        BigDecimal ratio = new BigDecimal(1 - angle / 90f);
        ratio = ratio.setScale(2, BigDecimal.ROUND_DOWN);
        return ratio.doubleValue();
    }

    /**
     * Folds the 0–1 ratio around 0.5 into 0–2, then rounds half-up to two places: 1 gives 1, 0.75
     * gives 0.5, 0.5 gives 0, 0.25 gives 1.5 and 0 gives 2.
     */
    public static double triangleRatio(double midRatio) {
        BigDecimal ratio;
        if (midRatio >= 0.5) {
            ratio = new BigDecimal(Math.abs(midRatio * 2 - 1));
        } else {
            ratio = new BigDecimal(Math.abs(midRatio * (-2) + 2));
        }
        return ratio.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Inverse of triangleRatio up to rounding: 0.5 gives 0.75, 1.5 gives 0.25, 0 gives 0.5 and 2
     * gives 0. Inputs up to 1 land in 0.5–1, and inputs above 1 land in 0–0.5.
     */
    public static double halfTriangleRatio(double ratio) {
        BigDecimal bigDecimal;
        if (ratio <= 1) {
            bigDecimal = new BigDecimal((ratio + 1) / 2);
        } else {
            bigDecimal = new BigDecimal((2 - ratio) / 2);
        }
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public void setRatio(double ratio) {
        // currentRatio, which onRatioReleased reports, also takes this value; getRatio does not
        // follow dragging.
        this.ratio = ratio;
        this.currentRatio = ratio;
        // Before the first layout getWidth() is 0, so both control points collapse to (0, 0) until
        // onSizeChanged recomputes them.
        placeControlPoints(ratio, getWidth() / 2);
        invalidate();
    }

    private void placeControlPoints(double ratio, int centerX) {
        // Inverse of angleToRatio, truncated to whole degrees: ratio 0.5 gives 45, and ratio 0.66
        // gives 0.34 × 90 = 30.6, so 30. Adding 180 for the mirrored point leaves tan, and so the
        // point, unchanged.
        int angle = (int) ((1 - ratio) * 90);
        Point ctrlPoint1 = getArcPoint(Math.toRadians(angle), centerX);
        Point ctrlPoint2 = getMirroredArcPoint(Math.toRadians(angle + 180), centerX);
        ctrlX1 = ctrlPoint1.x;
        ctrlY1 = ctrlPoint1.y;
        ctrlX2 = ctrlPoint2.x;
        ctrlY2 = ctrlPoint2.y;
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * setRatio notifies neither method; onRatioReleased receives values from 0 to 2.
     */
    public interface OnChartChangeListener {
        /**
         * when user touches down and moves, call this method
         *
         * @param ratio from 0 to 1
         */
        void onRatioChanged(double ratio);

        /**
         * when user touches release, call this method
         *
         * @param ratio the ratio converted by {@link #triangleRatio(double)}
         */
        void onRatioReleased(double ratio);
    }
}
