/*
 * Draws a circular progress ring: a full track circle, with an arc on top that sweeps clockwise
 * from the top in proportion to a 0 to 100 value. setProgress posts to the view's queue, then
 * animates the stored value linearly over 500 ms. Each frame invalidates the view, so onDraw
 * paints the current animated value.
 */
package com.fentarel.android.ob.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fentarel.android.ob.R;

public class MJProgressView extends View {

    /**
     * Cached in onSizeChanged; both stay 0 until the first layout, so any earlier draw has
     * zero-size geometry.
     */
    private float viewWidth;
    private float viewHeight;
    private Paint paint;
    private RectF arcBounds = new RectF();
    private int progress;
    private int progressColor;
    private int trackColor;
    private float strokeWidth;

    public MJProgressView(Context context) {
        this(context, null);
    }

    public MJProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MJProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        trackColor = Color.WHITE;
        progressColor = ContextCompat.getColor(context, R.color.app_color);
        // Two density-independent pixels converted to pixels; at density 3 this gives 6 px.
        strokeWidth = context.getResources().getDisplayMetrics().density * 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制底圆
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The radius depends only on the width and is inset by half the stroke so the stroke stays
        // inside the view; a non-square view still gets a circle sized to its width.
        canvas.drawCircle(viewWidth/2, viewHeight/2, viewWidth/2 - strokeWidth/2, paint);

        // 绘制弧
        paint.setColor(progressColor);
        float halfStrokeWidth = strokeWidth / 2;
        arcBounds.set(halfStrokeWidth, halfStrokeWidth, viewWidth - halfStrokeWidth, viewHeight - halfStrokeWidth);
        // The arc starts at -90 degrees, the top, and each percent adds 3.6 degrees: 25 gives a
        // quarter arc of 90 degrees and 100 a full circle.
        canvas.drawArc(arcBounds, -90, progress * 3.6f, false, paint);

    }

    public void setProgress(final int progress) {
        Log.i("jd.doe", "MJProgressView:: progress:" + progress);
        post(new Runnable() {
            @Override
            public void run() {
                // A previous value of 100 restarts from 0, so a new cycle fills up from empty
                // instead of running back down from full.
                final int start = MJProgressView.this.progress == 100 ? 0: MJProgressView.this.progress;
                final int end = progress;
                ValueAnimator animator = ValueAnimator.ofInt(start, end);
                animator.setDuration(500);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        MJProgressView.this.progress = (int) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            }
        });
    }
}
