package com.fentarel.mediaeditor.videoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum (ms). The
 * thumbs never come closer than the minimum cut time. The listener hears every touch action with
 * the selected values.
 */
public class RangeSeekBar extends View {

    public enum Thumb { MIN, MAX }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action,
                                         float x, boolean dragging, Thumb pressedThumb);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private double absoluteMin = 0;
    private double absoluteMax = 1;
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    private long minCutTime;
    private boolean notifyWhileDragging;
    private boolean dragging;
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setAbsoluteMinValuePrim(double value) {
        absoluteMin = value;
    }

    public void setAbsoluteMaxValuePrim(double value) {
        absoluteMax = value;
    }

    public void setSelectedMinValue(long value) {
        normalizedMin = Math.max(0, Math.min(normalizedMax, toNormalized(value)));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        normalizedMax = Math.min(1, Math.max(normalizedMin, toNormalized(value)));
        invalidate();
    }

    public long getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public long getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setMinCutTime(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        this.notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** x of the left thumb's inner edge. */
    public float getRangeL() {
        return toScreen(normalizedMin);
    }

    /** x of the right thumb's inner edge. */
    public float getRangeR() {
        return toScreen(normalizedMax);
    }

    private double toNormalized(long value) {
        double span = absoluteMax - absoluteMin;
        return span <= 0 ? 0 : (value - absoluteMin) / span;
    }

    private long toValue(double normalized) {
        return Math.round(absoluteMin + normalized * (absoluteMax - absoluteMin));
    }

    private float toScreen(double normalized) {
        return (float) (thumbWidth + normalized * (getWidth() - 2 * thumbWidth));
    }

    private double fromScreen(float x) {
        float width = getWidth() - 2 * thumbWidth;
        return width <= 0 ? 0 : Math.max(0, Math.min(1, (x - thumbWidth) / width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = Math.abs(x - getRangeL()) <= Math.abs(x - getRangeR()) ? Thumb.MIN : Thumb.MAX;
                dragging = false;
                notifyListener(event.getAction(), x);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    dragging = true;
                    moveThumb(x);
                    if (notifyWhileDragging) {
                        notifyListener(event.getAction(), x);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    moveThumb(x);
                    notifyListener(MotionEvent.ACTION_UP, x);
                }
                dragging = false;
                pressedThumb = null;
                break;
        }
        invalidate();
        return true;
    }

    private void moveThumb(float x) {
        double span = absoluteMax - absoluteMin;
        double minGap = span <= 0 ? 0 : Math.min(1, minCutTime / span);
        double value = fromScreen(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMin = Math.min(value, normalizedMax - minGap);
            normalizedMin = Math.max(0, normalizedMin);
        } else {
            normalizedMax = Math.max(value, normalizedMin + minGap);
            normalizedMax = Math.min(1, normalizedMax);
        }
    }

    private void notifyListener(int action, float x) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(),
                    action, x, dragging, pressedThumb);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getRangeL();
        float right = getRangeR();
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, 0, left, getHeight(), paint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left - thumbWidth, 0, left, getHeight(), paint);
        canvas.drawRect(right, 0, right + thumbWidth, getHeight(), paint);
    }
}
