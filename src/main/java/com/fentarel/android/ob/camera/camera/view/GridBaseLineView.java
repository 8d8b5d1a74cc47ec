/*
 * Draws evenly spaced lines across the whole view, by default two vertical and two horizontal,
 * splitting it into a three by three grid. Cell sizes are computed in onLayout and used by onDraw.
 */
package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class GridBaseLineView extends View {
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int columns = 2;// vertical base line
    private int rows = 2;// horizontal base line
    private Paint gridPaint;
    int cellWidth, cellHeight;

    public GridBaseLineView(Context context) {
        super(context);
        initPaint();
    }

    public GridBaseLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GridBaseLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.parseColor("#66FFFFFF"));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        // Integer division: a 1000-pixel width with 2 columns gives cells of 333. The lines then
        // sit at 333 and 666, leaving the last cell 334 wide.
        cellWidth = viewWidth / (columns + 1);
        cellHeight = viewHeight / (rows + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGridLines(canvas);
    }

    /**
     * Line i sits at i cell sizes, for i from 1 to the count, so no line falls on the view's
     * edges.
     */
    private void drawGridLines(Canvas canvas) {
        // vertical lines
        for (int i = 1; i <= columns; i++) {
            float x = cellWidth * i;
            canvas.drawLine(x, 0, x, viewHeight, gridPaint); // vertical line
        }

        // horizontal lines
        for (int j = 1; j <= rows; j++) {
            float y = cellHeight * j;
            canvas.drawLine(0, y, viewWidth, y, gridPaint); // horizontal line
        }
    }
}
