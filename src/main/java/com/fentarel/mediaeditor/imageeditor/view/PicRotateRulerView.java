/*
 * Draws a rotation ruler of 31 ticks labelled from -90 to 90 degrees, plus a draggable indicator,
 * and reports the indicator's angle. The ruler width is fixed at 60% of the screen width in the
 * constructor. One tick step is rulerWidth / 31 pixels in integer math and is worth 6 degrees.
 * Touch changes only indicatorX; each redraw turns indicatorX back into an angle, draws it above
 * the indicator and passes it to the listener, so the listener fires on every draw.
 */
package com.fentarel.mediaeditor.imageeditor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.math.BigDecimal;

public class PicRotateRulerView extends View {
    private Paint tickPaint;
    private Paint textPaint;
    private Paint indicatorPaint;
    private float indicatorX;
    private int rulerWidth;
    private float lastTouchX;

    private ProgressListener angleListener;

    public PicRotateRulerView(Context context) {
        this(context, null);
    }

    public PicRotateRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PicRotateRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int screenWidth = metric.widthPixels;
        rulerWidth = (int) (screenWidth * 0.6f);
        // Integer division sets the step, and the indicator starts at step 16, which is 0 degrees;
        // a 1080 px screen gives rulerWidth 648, step 20 and indicatorX 320.
        indicatorX = rulerWidth / 31 * 16;
        Log.i("PicRotateRulerView", "widthPixels==" + screenWidth);
        initPaints();
    }

    private void initPaints() {
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(4);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(4);
        textPaint.setTextSize(24);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(Color.parseColor("#00FFA8"));
        indicatorPaint.setStrokeWidth(6);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A wrap_content width becomes rulerWidth and a wrap_content height becomes 400 px; when
        // neither is wrap_content, the size from super.onMeasure stands.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(rulerWidth, 400);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(rulerWidth, heightSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, 400);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Each tick is drawn at the same local x before the canvas shifts right by one step, and
        // the surrounding save and restore undo all 31 shifts.
        for (int i = 0; i < 31; i++) {
            if (i % 5 == 0) {
                tickPaint.setColor(Color.WHITE);
                // Major ticks rise to rulerWidth / 6.8, above the minor ticks' rulerWidth / 6, so
                // they are longer.
                canvas.drawLine(rulerWidth / 30, rulerWidth / 5, rulerWidth / 30, rulerWidth / 6.8f, tickPaint);
                // Every fifth tick gets a label in steps of 30: i = 0 gives -90, i = 15 gives 0,
                // and i = 30 gives 90.
                String text = i / 5 * 30 - 90 + "";
                Rect bounds = new Rect();
                float textWidth = textPaint.measureText(text);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, rulerWidth / 31 - textWidth / 2, bounds.height() + rulerWidth / 5, textPaint);
            } else {
                tickPaint.setColor(Color.parseColor("#A1A1A1"));
                canvas.drawLine(rulerWidth / 30, rulerWidth / 5, rulerWidth / 30, rulerWidth / 6, tickPaint);
            }
            canvas.translate(rulerWidth / 31, 0);
        }
        canvas.restore();

        // The indicator line spans rulerWidth / 10 to rulerWidth / 5, and the triangle below it
        // points down from rulerWidth / 10 to rulerWidth / 7.
        canvas.drawLine(indicatorX, rulerWidth / 10, indicatorX, rulerWidth / 5, indicatorPaint);

        Path path = new Path();
        path.moveTo(indicatorX - rulerWidth / 30, rulerWidth / 10);
        path.lineTo(indicatorX, rulerWidth / 7);
        path.lineTo(indicatorX + rulerWidth / 30, rulerWidth / 10);
        path.close();
        canvas.drawPath(path, indicatorPaint);

        textPaint.setColor(Color.WHITE);
        Rect bounds = new Rect();
        // Converts the offset from the centre into degrees rounded half up to one decimal; with
        // step 20 and centre 320, indicatorX 340 gives 20 / 20 * 6 = 6.0.
        BigDecimal decimal = new BigDecimal((indicatorX - rulerWidth / 31 * 16) / (rulerWidth / 31) * 6f).setScale(1, BigDecimal.ROUND_HALF_UP);
        String text = String.valueOf(decimal.floatValue());
        float textWidth = textPaint.measureText(text);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text + "\u00b0", indicatorX - textWidth / 2, rulerWidth / 13, textPaint);

        // The int cast truncates toward zero, so -5.7 degrees is reported as -5.
        if (angleListener != null)
            angleListener.onAngleChanged((int) decimal.floatValue());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // lastTouchX is set only on press, so the redraw threshold below is measured from
                // the press point.
                lastTouchX = event.getX();
                Log.i("onTouchEvent", "action down===");
                break;
            case MotionEvent.ACTION_MOVE:
                indicatorX = event.getX();
                // Limits the indicator to 15 steps either side of centre, i.e. ±90 degrees; with
                // step 20 and centre 320 it stays between 20 and 620.
                if ((indicatorX - rulerWidth / 31 * 16) / (rulerWidth / 31) * 6f > 90) {
                    indicatorX = rulerWidth / 31 * 16 + rulerWidth / 31 * 15;
                } else if ((indicatorX - rulerWidth / 31 * 16) / (rulerWidth / 31) * 6f < -90) {
                    indicatorX = rulerWidth / 31 * 16 + rulerWidth / 31 * -15;
                }
                // Redraws during a move only once the indicator is more than 5 px from the press
                // point.
                if (Math.abs(indicatorX - lastTouchX) > 5) {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing always redraws, so the final position is drawn and reported even after
                // a small move.
                invalidate();
                break;
        }
        return true;
    }

    public void setProgressListener(ProgressListener listener) {
        this.angleListener = listener;
    }

    public interface ProgressListener {
        void onAngleChanged(int angle);
    }
}
