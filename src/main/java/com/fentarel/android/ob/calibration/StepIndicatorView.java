/*
 * Draws a row of numbered step dots joined by waisted connectors and animates progress through
 * them. onSizeChanged derives the dot radius and centres from the view size. onDraw layers
 * connectors, dots, digits and success marks, and setCurrentStep starts animators that move the
 * active dot and grow a success circle behind it. currentStep may only rise, and the success marks
 * trail it: at step n, dots below index n-2 are drawn full and dot n-2 is animating.
 */
package com.fentarel.android.ob.calibration;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.AppVersion;

/**
 * 多步操作指示器视图。
 */
public class StepIndicatorView extends View {
    /** 总步骤数目 */
    private int totalStep = 3;
    /** 当前已完成的步骤 */
    private int currentStep = 0;
    /** 非激活状态的圆点画笔 */
    private Paint unfilledPaint = new Paint();
    /** 非激活状态的指示点颜色 */
    private int unfilledColor = 0xffB5B5B5;
    /** 激活状态的圆点画笔 */
    private Paint enabledPaint = new Paint();
    /** 激活状态的步骤指示点颜色 */
    private int enabledColor = 0xFFffffff;
    /** 步骤画笔 */
    private Paint textPaint = new Paint();
    /** 步骤画笔颜色 */
    private int textColor = 0xff000000;
    /** 字体边框 */
    private Rect textBounds = new Rect();
    /** 成功指示点画笔 */
    private Paint successPaint = new Paint();
    /** 成功指示点颜色 */
    private int successColor = 0xFF00E999;
    /** 成功指示图标 */
    private Bitmap successIcon;
    /** 位图画笔 */
    private Paint bitmapPaint = new Paint();
    /** 图标位置矩形 */
    private Rect iconRect = new Rect();
    /** 画线画笔 */
    private Paint linePaint = new Paint();
    /** 线路径 */
    private Path linePath = new Path();
    /** 连接线颜色 */
    private int lineColor = 0x80ffffff;
    private int glowColor = 0x8000E999;
    /** 步骤指示点的半径 */
    private int radius;
    /** 每个单元步骤占据的宽度 */
    private int stepWidth;
    /** 激活指示点的中心X坐标 */
    private int enabledCenterX;
    /** 指示点（圆）的中心Y坐标 */
    private int centerY;
    /** 成功指示点(圆)半径 */
    private int successRadius;
    /** 每步中心圆点X坐标 */
    private int[] stepCenters;

    public StepIndicatorView(Context context) {
        this(context, null);
    }

    public StepIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // Sized once from totalStep here, so the array holds one centre per step; totalStep has no
        // setter.
        stepCenters = new int[totalStep];
        unfilledPaint.setAntiAlias(true);
        unfilledPaint.setColor(unfilledColor);
        unfilledPaint.setStyle(Paint.Style.FILL);

        enabledPaint.setAntiAlias(true);
        enabledPaint.setColor(enabledColor); // 激活状态点的初始颜色
        enabledPaint.setStyle(Paint.Style.FILL);
        // Starts fully transparent; the step 1 animation fades it in.
        enabledPaint.setAlpha(0);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        successPaint.setAntiAlias(true);
        successPaint.setColor(successColor);
        successPaint.setStyle(Paint.Style.FILL);

        bitmapPaint.setAntiAlias(true);
        successIcon =
                BitmapFactory.decodeResource(getResources(), R.drawable.calibration_success_icon);

        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius equals half the height, so each dot touches the top and bottom edges and
        // centerY equals radius.
        centerY = h / 2;
        radius = h / 2;
        stepWidth = w / totalStep;
        for (int i = 0; i < totalStep; i++) {
            // Each dot sits in the middle of its own slot: a width of 300 gives stepWidth 100 and
            // centres at 50, 150 and 250.
            stepCenters[i] = stepWidth / 2 + stepWidth * i;
        }
        // The text size follows the radius, so the digits scale with the view height.
        textPaint.setTextSize(radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Connectors are drawn first so the dots cover their joins; the success circles and icons
        // come last and hide the digits of finished steps.
        drawConnectors(canvas);

        drawStepCircles(canvas); // 画中心点
        drawEnabledCircle(canvas); // 画激活态中心点
        drawStepNumbers(canvas); // 画中心的数字
        drawSuccessCircles(canvas); // 画已完成步骤的点
        drawSuccessIcons(canvas); // 画成功图标
    }

    /**
     * 画连线
     *
     * @param canvas
     */
    private void drawConnectors(Canvas canvas) {
        for (int i = 0; i < totalStep - 1; i++) {
            linePath.reset();
            // The arcTo overload that takes four float bounds exists only from API 21, so older
            // devices get a quadratic-curve outline instead.
            if (AppVersion.isLollipopOrLater()) {
                // Left quarter of the right dot, from 135 to 225 degrees, with angles measured
                // clockwise from three o'clock.
                linePath.arcTo(stepCenters[i + 1] - radius, centerY - radius,
                        stepCenters[i + 1] + radius, centerY + radius, 135, 90, false);

                int mx = (stepCenters[i] + stepCenters[i + 1]) / 2; // 连接弧的圆心X坐标
                // The arc's centre sits half the dot spacing above the centre line, midway between
                // the two dots.
                int my = centerY - (stepCenters[i + 1] - stepCenters[i]) / 2; // 连接弧的圆心Y坐标

                // The distance from that centre to either dot is spacing/√2, so this radius makes
                // the arc touch each dot: a spacing of 100 and a radius of 20 give 70.71 − 20,
                // truncated to 50.
                int r = (int) ((stepCenters[i + 1] - stepCenters[i]) / Math.sqrt(2) - radius); // 连接弧半径
                // The lower quarter of that circle, from 45 to 135 degrees, forms the concave top
                // edge running from the right dot to the left one.
                linePath.arcTo(mx - r, my - r, mx + r, my + r, 45, 90, false);

                // Right quarter of the left dot, from -45 to 45 degrees; arcTo without forceMoveTo
                // joins each arc to the previous end with a straight line.
                linePath.arcTo(stepCenters[i] - radius, centerY - radius,
                        stepCenters[i] + radius, centerY + radius, -45, 90, false);
                my = centerY + (stepCenters[i + 1] - stepCenters[i]) / 2;
                // Mirrors the upper arc below the centre line; filling closes the path back to the
                // start of the first arc.
                linePath.arcTo(mx - r, my - r, mx + r, my + r, -135, 90, false);

            } else {
                linePath.moveTo(stepCenters[i], centerY - radius);
                linePath.quadTo(stepCenters[i] + (stepCenters[i + 1] - stepCenters[i]) / 2,
                        centerY + radius / 2, stepCenters[i + 1], centerY - radius);
                linePath.lineTo(stepCenters[i + 1], centerY + radius);
                // radius/2 equals centerY − radius/2 only because centerY equals radius, which
                // keeps this control point the mirror of the upper one.
                linePath.quadTo(stepCenters[i] + (stepCenters[i + 1] - stepCenters[i]) / 2,
                        radius / 2, stepCenters[i], centerY + radius);
                linePath.close();
            }
            canvas.drawPath(linePath, linePaint);
        }
    }

    /**
     * 画成功位图
     *
     * @param canvas
     */
    private void drawSuccessIcons(Canvas canvas) {
        for (int i = 0; i < totalStep; i++) {
            // At step 3, index 1 uses the animated successRadius while index 0 is drawn at full
            // radius.
            if (i == currentStep - 2) {
                // Each side is half the circle's radius, so the icon square's width equals
                // successRadius and the icon grows with the circle.
                int r = successRadius / 2;
                iconRect.set(stepCenters[i] - r, centerY - r, stepCenters[i] + r, centerY + r);
                canvas.drawBitmap(successIcon, null, iconRect, successPaint);
            } else if (i < currentStep - 2) {
                int r = radius / 2;
                iconRect.set(stepCenters[i] - r, centerY - r, stepCenters[i] + r, centerY + r);
                canvas.drawBitmap(successIcon, null, iconRect, successPaint);
            }
        }
    }

    /**
     * 已经完成的步骤和正在进行的步骤指示点
     *
     * @param canvas
     */
    private void drawSuccessCircles(Canvas canvas) {
        for (int i = 0; i < totalStep; i++) {
            if (i == currentStep - 2) {
                canvas.drawCircle(stepCenters[i], centerY, successRadius, successPaint);
            } else if (i < currentStep - 2) {
                canvas.drawCircle(stepCenters[i], centerY, radius, successPaint);
            }
        }
    }

    /**
     * 中心的数字
     *
     * @param canvas
     */
    private void drawStepNumbers(Canvas canvas) {
        for (int i = 0; i < totalStep; i++) {
            String stepIndex = (i + 1) + "";
            textPaint.getTextBounds(stepIndex, 0, stepIndex.length(), textBounds);
            // Shifting the baseline down by half the text-bounds height centres the digit
            // vertically; the CENTER alignment centres it horizontally.
            canvas.drawText(stepIndex, stepCenters[i], centerY + textBounds.height() / 2,
                    textPaint);
        }
    }

    /**
     * 激活态的圆点
     *
     * @param canvas
     */
    private void drawEnabledCircle(Canvas canvas) {
        // There is no active dot before the first step, and enabledCenterX is still 0 at that
        // point.
        if (currentStep == 0) {
            return;
        }
        canvas.drawCircle(enabledCenterX, centerY, radius, enabledPaint);
    }

    /**
     * 画未激活的圆点
     *
     * @param canvas
     */
    private void drawStepCircles(Canvas canvas) {
        for (int i = 0; i < totalStep; i++) {
            canvas.drawCircle(stepCenters[i], centerY, radius, unfilledPaint);
        }
    }

    public int getTotalStep() {
        return totalStep;
    }

    public void setCurrentStep(int step) {
        // Any larger value is accepted, so steps can be skipped; only an equal or lower value
        // throws.
        if (step <= currentStep) {
            throw new IllegalArgumentException("step只能递增1");
        }
        currentStep = step;
        // Posted so that the animation starts on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                startStepAnimation(step);
            }
        });
    }

    /**
     * 为激活状态的点，是过渡到已完成状态的动画
     */
    private void startStepAnimation(final int step) {
        // The first step only fades the active dot in at the first centre over 666 ms; it moves
        // nothing and grows no success circle.
        if (step == 1) {
            enabledCenterX = stepCenters[0];
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            long duration = 666;
            animator.setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    enabledPaint.setAlpha((int) (255 * animatedValue));
                    invalidate();
                }
            });
            animator.start();
            return;
        }
        // The property names are only keys read back through getAnimatedValue, not fields on a
        // target object, so they need not match any field name.
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("enableCx", enabledCenterX, enabledCenterX + stepWidth),
                PropertyValuesHolder.ofInt("successRadius", 0, radius));
        long duration = 333;
        animator.setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Once the animated step passes totalStep, the active dot stops moving, but the
                // last success circle still grows.
                if (step <= totalStep) {
                    enabledCenterX = (int) animation.getAnimatedValue("enableCx");
                }
                // With 3 steps, step 4 completes the last dot; from step 5 on no index equals step
                // − 2, so the animation changes nothing visible.
                successRadius = (int) animation.getAnimatedValue("successRadius");
                invalidate();
            }
        });
        animator.start();
    }
}
