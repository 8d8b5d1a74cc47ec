package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.fentarel.android.ob.R;

/**
 * The settings panel's edge line: a vertical line with a small notch pointing at the button that
 * opened the panel, indicatorPosition pixels from the top.
 */
public class VerticalLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path notch = new Path();
    private final float notchSize;
    private int indicatorPosition;

    public VerticalLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.colorCamSelected));
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        notchSize = 6 * getResources().getDisplayMetrics().density;
    }

    public void setIndicatorPosition(int position) {
        indicatorPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() - notchSize - paint.getStrokeWidth();
        canvas.drawLine(x, 0, x, getHeight(), paint);
        if (indicatorPosition > 0) {
            notch.reset();
            notch.moveTo(x, indicatorPosition - notchSize);
            notch.lineTo(x + notchSize, indicatorPosition);
            notch.lineTo(x, indicatorPosition + notchSize);
            notch.close();
            canvas.drawPath(notch, paint);
        }
    }
}
