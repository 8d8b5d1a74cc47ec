package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

/**
 * Horizontal wheel of the camera's exposure compensation values, the EV sibling of WheelViewISO
 * and WheelViewShutter: labels 20dp apart, the one nearest the centre is the selection, and a
 * release reports it to the listener.
 */
public class WheelViewEV extends View {
    private OnSelectListener listener;
    private final CameraManager.ExposureValue[] evValues;
    private final String[] labels;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float step;
    private int selectedIndex;
    private float scrollOffset; // 0 centres label 0; dragging left makes it negative
    private float lastTouchX;

    public WheelViewEV(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        selectedPaint.setColor(getResources().getColor(R.color.colorCamSelected));
        selectedPaint.setTextSize(getResources().getDimension(R.dimen.text_size_6));
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        unselectedPaint.set(selectedPaint);
        unselectedPaint.setColor(getResources().getColor(R.color.colorCamUnselected));
        evValues = CameraManager.getInstance().getSupportedExposureValues();
        labels = new String[evValues.length];
        float widest = 0;
        for (int i = 0; i < evValues.length; i++) {
            labels[i] = label(evValues[i]);
            widest = Math.max(widest, selectedPaint.measureText(labels[i]));
        }
        step = widest + density * 20;
    }

    /** 0/1 shows "0", 2/3 "+2/3", -1/1 "-1". */
    private static String label(CameraManager.ExposureValue ev) {
        String sign = ev.numerator > 0 ? "+" : "";
        return ev.denominator == 1 || ev.numerator == 0 ? sign + ev.numerator
                : sign + ev.numerator + "/" + ev.denominator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        for (int i = 0; i < labels.length; i++) {
            Paint paint = isEnabled() && i == selectedIndex ? selectedPaint : unselectedPaint;
            canvas.drawText(labels[i], getWidth() / 2f + scrollOffset + i * step, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || labels.length == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollOffset = Math.max(-(labels.length - 1) * step, Math.min(0, scrollOffset + event.getX() - lastTouchX));
                lastTouchX = event.getX();
                selectedIndex = Math.round(-scrollOffset / step);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                setShowingMode(selectedIndex);
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onSelect(evValues[selectedIndex]);
                }
                break;
        }
        return true;
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** Needs an exact match on both parts; with no match nothing changes and nothing is reported. */
    public void selectByValue(int numerator, int denominator) {
        for (int i = 0; i < evValues.length; i++) {
            if (evValues[i].numerator == numerator && evValues[i].denominator == denominator) {
                setShowingMode(i);
                return;
            }
        }
    }

    private void setShowingMode(int index) {
        selectedIndex = index;
        scrollOffset = -index * step;
        postInvalidate();
    }

    public void disable() {
        setEnabled(false);
        postInvalidate();
    }

    /** Like its siblings, reports the current value every time the wheel is enabled. */
    public void enable() {
        setEnabled(true);
        if (listener != null && evValues.length > 0) {
            listener.onSelect(evValues[selectedIndex]);
        }
        postInvalidate();
    }

    public interface OnSelectListener {
        void onSelect(CameraManager.ExposureValue exposureValue);
    }
}
