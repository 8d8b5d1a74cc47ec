package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob. A tap flips it and tells the
 * listener; setState sets it without telling anyone.
 */
public class SwitchIOS extends View {

    public interface StateChangedListener {
        void onSwitchedOn();

        void onSwitchedOff();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean on;
    private StateChangedListener listener;

    public SwitchIOS(Context context) {
        this(context, null);
    }

    public SwitchIOS(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            if (!isEnabled()) {
                return;
            }
            setState(!on);
            if (listener != null) {
                if (on) {
                    listener.onSwitchedOn();
                } else {
                    listener.onSwitchedOff();
                }
            }
        });
    }

    public void setState(boolean state) {
        on = state;
        invalidate();
    }

    public boolean isSwitchOn() {
        return on;
    }

    /** The state as its readers compare it: 4 when switched on, 1 when off. */
    public int getState() {
        return on ? 4 : 1;
    }

    public void setOnStateChangedListener(StateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        rect.set(0, 0, w, h);
        paint.setColor(on ? 0xff4cd964 : 0xffe5e5e5);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(0xffffffff);
        float r = h / 2 - 2;
        canvas.drawCircle(on ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
