package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The live view's brightness histogram: one bar per bin of the camera's histogram data, scaled to
 * the tallest bin.
 */
public class HistogramView extends View {
    private final Paint paint = new Paint();
    private int[] data = new int[0];

    public HistogramView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xB0FFFFFF);
    }

    public void setData(int[] data) {
        this.data = data == null ? new int[0] : data;
        postInvalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int max = 0;
        for (int v : data) max = Math.max(max, v);
        if (max == 0) return;
        float barWidth = (float) getWidth() / data.length;
        for (int i = 0; i < data.length; i++) {
            float top = getHeight() - (float) getHeight() * data[i] / max;
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth, getHeight(), paint);
        }
    }
}
