/*
 * Draws a focus indicator: a filled dot with two brackets around a movable point, plus an optional
 * crosshair at the view's middle. When the camera is ready and its focus mode is 2, a touch moves
 * the point and starts a shrink animation at full opacity. When that animation ends, a hide is
 * posted one second later, and the hide fades the indicator out. A touch also notifies an
 * OnMeteringListener and plays a sound. Until the first touch, the view recenters itself in its
 * parent on each layout.
 */
package com.fentarel.android.ob.camera.camera.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media2.SoundPlayer;

public class CameraIndicator extends View implements View.OnTouchListener {
    /**
     * Replaced in initPaints by a pixel dimension. It is the resting bracket offset, the
     * crosshair's gap from the middle, and the crosshair arm length.
     */
    private int baseSize = 22;
    /**
     * Animated bracket offset, shrinking from baseSize + 50 down to baseSize.
     */
    private int currentSize = 15;

    private int centerRadius = 6;
    private int lineLength = 15;
    private int gap = 15;
    private float strokeWidth = 3.0f;

    private ValueAnimator scaleAnimator;
    private ValueAnimator fadeAnimator;

    private float[] center = new float[2];
    /**
     * Half the view's width and height, set in layout and used as the crosshair middle. It is -1
     * until the first layout.
     */
    private int[] origin = new int[]{-1, -1};

    private boolean centerInParent = true;
    private boolean gridVisible;
    /**
     * Shared opacity for the dot and brackets. It stays 0 until the first scale animation, so only
     * the crosshair can show before a touch.
     */
    private int alpha = 0;
    private Paint gridPaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    float[] gridLines = new float[16];
    Path indicatorPath = new Path();
    private int type = 1;
    private OnMeteringListener meteringListener;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            startFadeAnimation();
        }
    };

    public CameraIndicator(@NonNull Context context) {
        super(context);
        initPaints(context);
    }

    public CameraIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CameraIndicator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.size_2);
        gridPaint.setColor(Color.parseColor("#FFFF0030"));
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setStyle(Paint.Style.STROKE);

        fillPaint.setColor(Color.YELLOW);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        baseSize = context.getResources().getDimensionPixelSize(R.dimen.size_8);
        lineLength = baseSize;
        setWillNotDraw(false);
        setOnTouchListener(this);
    }

    public void setGridVisible(boolean visible) {
        gridVisible = visible;
        invalidate();
    }

    public void setOnMeteringListener(OnMeteringListener listener) {
        meteringListener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Centering is switched off first so that later layouts no longer move the view, since the
     * touch coordinates are local to it.
     */
    public void setMeteringPoint(float x, float y) {
        setCenterInParent(false);
        center[0] = x;
        center[1] = y;
        startScaleAnimation();
        if(meteringListener != null) {
            meteringListener.onMetering(x, y);
        }
        playMeteringSound();
    }

    private void playMeteringSound() {
        SoundPlayer.getInstance().playSound(getContext(), R.raw.camera_setting_meter_mode_spot_sound);
    }

    /**
     * hideRunnable is removed after the scale cancel, because cancelling a running animator also
     * fires onAnimationEnd, which posts the hide again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scaleAnimator != null) {
            scaleAnimator.cancel();
        }
        removeCallbacks(hideRunnable);
        if(fadeAnimator != null) {
            fadeAnimator.cancel();
        }
    }

    public void setCenterInParent(boolean center) {
        centerInParent = center;
    }

    public void startScaleAnimation() {
        if (scaleAnimator == null) {
            scaleAnimator = ValueAnimator.ofFloat(0, 1);
            scaleAnimator.setDuration(500);
            scaleAnimator.setInterpolator(new OvershootInterpolator());
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Example with baseSize 16: value 0 gives 66, value 0.5 gives 41, and value 1
                    // gives 16. The overshoot interpolator briefly pushes value above 1, so the
                    // brackets dip inside the resting size before settling.
                    currentSize = (int) (baseSize + (1 - value) * 50);
                    alpha = 255;
                    invalidate();
                }
            });
            scaleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scheduleHide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // Cancelling the fade keeps it from lowering alpha while the new scale run holds it at
        // 255.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // cancel then start restarts from value 0 on every touch. If a run was active, its end
        // callback schedules a hide, which the new run's end then replaces.
        scaleAnimator.cancel();
        scaleAnimator.start();
    }

    /**
     * Removing first keeps a single pending hide, so the fade starts one second after the latest
     * scale run ends. It uses the handler of the attached window.
     */
    private void scheduleHide() {
        getHandler().removeCallbacks(hideRunnable);
        getHandler().postDelayed(hideRunnable, 1000l);
    }

    private void startFadeAnimation() {
        if (fadeAnimator == null) {
            // The start value is captured when the animator is first built, normally 255 after a
            // scale run. Every later fade reuses that range.
            fadeAnimator = ValueAnimator.ofInt(alpha, 0);
            fadeAnimator.setDuration(500);
            fadeAnimator.setInterpolator(new LinearInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alpha = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        fadeAnimator.cancel();
        fadeAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(centerInParent) {
            centerInParentView();
        }
    }

    /**
     * Stores the middle in the view's own coordinates: for a 200 by 120 view, origin becomes (100,
     * 60).
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        origin[0] = (r - l) / 2;
        origin[1] = (b - t) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(gridVisible) {
            drawGridLines(canvas);
        }
        // Only the dot and brackets fade. The crosshair uses gridPaint, whose opacity is never
        // changed.
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        // Types 1, 2 and 3 all draw the same focus frame. Any other type draws nothing beyond the
        // crosshair.
        switch (type) {
            case 1: {
                drawFocusFrame(canvas);
                break;
            }

            case 2: {
                drawSpotMode(canvas);
                break;
            }

            case 3: {
                drawCenterMode(canvas);
                break;
            }
        }
    }

    /**
     * Each arm starts baseSize from the middle and runs lineLength outward. With origin (100, 100)
     * and both sizes 16, the left arm runs from (84, 100) to (68, 100).
     */
    private void buildGridLines() {
        gridLines[0] = origin[0] - baseSize;
        gridLines[1] = origin[1];
        gridLines[2] = gridLines[0] - lineLength;
        gridLines[3] = origin[1];
        gridLines[4] = origin[0] + baseSize;
        gridLines[5] = origin[1];
        gridLines[6] = gridLines[4] + lineLength;
        gridLines[7] = origin[1];
        gridLines[8] = origin[0];
        gridLines[9] = origin[1] - baseSize;
        gridLines[10] = origin[0];
        gridLines[11] = gridLines[9] - lineLength;
        gridLines[12] = origin[0];
        gridLines[13] = origin[1] + baseSize;
        gridLines[14] = origin[0];
        gridLines[15] = gridLines[13] + lineLength;
    }

    /**
     * Builds two open brackets facing each other. With center (200, 200), currentSize 16 and gap
     * 15, x1 is 169 and the left bracket's back sits at x 139, spanning y 154 to 246.
     */
    private void buildIndicatorPath() {
        float x1 = center[0] - currentSize - gap;
        float x2 = center[0] + currentSize + gap;
        indicatorPath.reset();
        indicatorPath.moveTo(x1, center[1] + currentSize + gap * 2);
        indicatorPath.lineTo(x1 - gap * 2, center[1] + currentSize + gap * 2);
        indicatorPath.lineTo(x1 - gap * 2, center[1] - currentSize - gap * 2);
        indicatorPath.lineTo(x1, center[1] - currentSize - gap * 2);
        indicatorPath.moveTo(x2, center[1] - currentSize - gap * 2);
        indicatorPath.lineTo(x2 + gap * 2, center[1] - currentSize - gap * 2);
        indicatorPath.lineTo(x2 + gap * 2, center[1] + currentSize + gap * 2);
        indicatorPath.lineTo(x2, center[1] + currentSize + gap * 2);
    }

    private void drawFocusFrame(Canvas canvas) {
        buildIndicatorPath();
        canvas.drawCircle(center[0], center[1], centerRadius, fillPaint);
        canvas.drawPath(indicatorPath, strokePaint);
    }

    private void drawSpotMode(Canvas canvas) {
        drawFocusFrame(canvas);
    }

    private void drawCenterMode(Canvas canvas) {
        drawFocusFrame(canvas);
    }

    private void drawGridLines(Canvas canvas) {
        buildGridLines();
        canvas.drawLines(gridLines, gridPaint);
    }

    /**
     * Requires the parent to be a laid-out ViewGroup. Integer division centers the view to within
     * one pixel.
     */
    private void centerInParentView() {
        ViewGroup parent = (ViewGroup) getParent();
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();
        final int width = getWidth();
        final int height = getHeight();

        this.setX((parentWidth - width) / 2);
        this.setY((parentHeight - height) / 2);
    }

    /**
     * Returning false leaves the event unconsumed by this listener, so onTouchEvent still receives
     * it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (CameraManager.getInstance().isReady() && CameraManager.getInstance().getFocusMode() == 2) {
            setMeteringPoint(event.getX(), event.getY());
        }
        return false;
    }

    public interface OnMeteringListener {
        void onMetering(float centerX, float centerY);
    }
}
