package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Voice recognition indicator on the status bar: a round badge whose colour shows the state
 * (0 ready, 1 listening, 2 recognising, 3 done, 4 unavailable).
 */
public class SpeechStateView extends AppCompatImageView {
    private static final int[] STATE_COLORS = {
            Color.WHITE, Color.rgb(0x33, 0xCC, 0x66), Color.rgb(0x33, 0x99, 0xFF), Color.GRAY, Color.rgb(0xE6, 0x4A, 0x19)
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int curState;

    public SpeechStateView(Context context) {
        this(context, null);
    }

    public SpeechStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeechStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Values outside 0..4 are ignored.
     */
    public void setCurState(int state) {
        if (state < 0 || state >= STATE_COLORS.length) {
            return;
        }
        curState = state;
        invalidate();
    }

    public int getCurState() {
        return curState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(2, getWidth() / 10F);
        paint.setStrokeWidth(stroke);
        paint.setColor(STATE_COLORS[curState]);
        float r = Math.min(getWidth(), getHeight()) / 2F - stroke;
        canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, r, paint);
    }
}
