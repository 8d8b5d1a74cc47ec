/*
 * Draws a box in the shape of a battery cell: a grey rounded outline, an inset rectangle filled
 * with the app color, and a label written down the left inner edge. setText stores the label and
 * invalidates the view so onDraw repaints it. The label starts as 0.0V.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;

public class BatterCellView extends View {

    private Paint paint;
    private int strokeColor;
    private int accentColor;
    private String text = "0.0V";
    private int warningColor;

    public BatterCellView(Context context) {
        this(context, null);
    }

    public BatterCellView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatterCellView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeColor = Color.rgb(148, 152, 157);
        initResources(context);
    }

    private void initResources(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentColor = context.getResources().getColor(R.color.app_color);
        warningColor = context.getResources().getColor(R.color.red);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        float vWidth = getWidth();
        float vHeight = getHeight();
        // Corners use a 20 px radius, and the fill below is inset 15 px on each side so the
        // outline stays visible around it.
        canvas.drawRoundRect(new RectF(0, 0, vWidth, vHeight), 20, 20, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        canvas.drawRect(15, 15, vWidth - 15, vHeight - 15, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);

        // The path runs from top to bottom down the left inset edge, so drawTextOnPath writes the
        // label rotated along it and centered on the path's length.
        Path path = new Path();
        path.moveTo(15, 15);
        path.lineTo(15, vHeight - 15);
        // reset clears the stroke style and width set above before the text settings are applied.
        paint.reset();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // A text size of 12 times the display density gives about 12 dp.
        paint.setTextSize(DisplayUtils.getDensity(getContext()) * 12);
        canvas.drawTextOnPath(text, path, 0, -4, paint);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
