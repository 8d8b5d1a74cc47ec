package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-confirm bar: a rounded track with a round thumb the user drags from the start to the
 * end. Letting go at the end reports onSlideComplete once and keeps the thumb there until reset;
 * letting go earlier puts the thumb back at the start.
 */
public class SlideView extends View {
    public interface OnSlideCompleteListener {
        void onSlideComplete();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private OnSlideCompleteListener onSlideCompleteListener;
    private String text = "";
    private float thumbOffset;
    private float touchStartX;
    private boolean dragging;
    private boolean completed;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.argb(0x99, 0, 0, 0));
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.onSlideCompleteListener = listener;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Puts the thumb back at the start so the gesture can be made again.
     */
    public void reset() {
        thumbOffset = 0;
        dragging = false;
        completed = false;
        invalidate();
    }

    private float thumbDiameter() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float maxOffset() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - thumbDiameter());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || completed) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float thumbLeft = getPaddingLeft() + thumbOffset;
                // Only a press on the thumb starts a slide.
                if (event.getX() < thumbLeft || event.getX() > thumbLeft + thumbDiameter()) {
                    return false;
                }
                dragging = true;
                touchStartX = event.getX() - thumbOffset;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    thumbOffset = Math.max(0, Math.min(maxOffset(), event.getX() - touchStartX));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // The end counts when the thumb is within 5% of the track's free length.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && thumbOffset >= maxOffset() * 0.95F) {
                    thumbOffset = maxOffset();
                    completed = true;
                    invalidate();
                    onSlideCompleted();
                } else {
                    thumbOffset = 0;
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Called once when the thumb is released at the end.
     */
    protected void onSlideCompleted() {
        if (onSlideCompleteListener != null) {
            onSlideCompleteListener.onSlideComplete();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = thumbDiameter();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(trackRect, d / 2, d / 2, trackPaint);
        float y = trackRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, trackRect.centerX() + d / 2, y, textPaint);
        canvas.drawCircle(getPaddingLeft() + thumbOffset + d / 2, trackRect.centerY(), d / 2, thumbPaint);
    }
}
