/*
 * A seek bar that paints its value as text above the thumb: progress plus a step offset, then a
 * suffix, converted from meters to feet in display mode 1. The constructor reads the styled
 * attributes, measures the widest expected label and pads the bar so that label fits. setEnabled
 * swaps the thumb, track and text colors, and the setters redraw the label.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.UnitConverter2;

/**
 * A SeekBar showing current value.
 */

public class NumberSeekBar extends AppCompatSeekBar {

    public NumberSeekBar(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public NumberSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public NumberSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    /**
     * Initialize the control from attributes.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Styleable indices 0 to 3 map in order to step length, text color, text size and suffix;
        // attributes absent from XML keep the field values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberSeekBar);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = a.getIndex(i);
            switch (index) {
                case 0:
                    stepLength = a.getInteger(index, 0);
                    break;
                case 1:
                    textColor = a.getColor(index, 0xFF23FC4F);
                    break;
                case 2:
                    textSize = a.getDimensionPixelSize(index, 14);
                    break;
                case 3:
                    suffix = a.getString(index);
                    break;
            }
        }
        enabledColor = ContextCompat.getColor(getContext(), R.color.app_color);
        disabledColor = ContextCompat.getColor(getContext(), R.color.light_gray);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
        // The int sum is formed before the suffix is appended, so max 100, step 5 and suffix "%"
        // measure the text "105%".
        String txt = getMax() + stepLength + suffix;
        Rect bounds = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), bounds);
        int width = bounds.width();
        textHeight = bounds.height();

        // Half the widest label plus 10 pixels on each side keeps a label centered over either end
        // of the track.
        horizontalPadding = width / 2 + 10;
        // The top padding holds the text height plus 2 density-independent pixels; onDraw puts the
        // text baseline at textHeight inside that gap.
        int verticalPadding = (int) (textHeight + 2 * getResources().getDisplayMetrics().density);

        setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(textColor);
        String txt = null;
        if (displayMode == 0) {
            txt = getProgress() + stepLength + suffix;
        } else if (displayMode == 1) {
            txt = UnitConverter2.metersToFeet(getProgress() + stepLength) + suffix;
        }
        float textWidth = Math.round(paint.measureText(txt));
        // x is the progress fraction of the track width, computed in integers, plus the left
        // padding, minus half the text width. A 400-pixel track at progress 50 of 100 with padding
        // 30 puts a 20-pixel label at 200 + 30 - 10 = 220.
        canvas.drawText(txt, (getProgressDrawable().getBounds().width() * getProgress()) / getMax() + horizontalPadding - textWidth / 2, textHeight, paint);
    }

    public void setTextSize(int size) {
        textSize = size;
        paint.setTextSize(size);
    }

    /**
     * This color holds until the next setEnabled call, which replaces textColor with the enabled
     * or disabled color.
     */
    public void setTextColor(int color) {
        textColor = color;
        paint.setColor(color);
    }

    /**
     * Set current control state from enable to disable, or from disable to
     * enable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            textColor = enabledColor;
            setThumb(getContext().getResources().getDrawable(R.drawable.seekbar_thumb_drawable_enable));
            setProgressDrawable(getContext().getResources().getDrawable(R.drawable.seekbar_progress_drawable_enable));
            invalidate();
        } else {
            textColor = disabledColor;
            setThumb(getContext().getResources().getDrawable(R.drawable.seekbar_thumb_drawable_disable));
            setProgressDrawable(getContext().getResources().getDrawable(R.drawable.seekbar_progress_drawable_disable));
            invalidate();
        }
    }

    public void setDisplayFormat(int mode, String suffix) {
        // A null or empty suffix leaves both the suffix and the mode unchanged.
        if (TextUtils.isEmpty(suffix)) {
            return;
        }

        this.suffix = suffix;
        this.displayMode = mode;

        invalidate();
    }

    public synchronized void setStepLength(int length) {
        stepLength = length;
        invalidate();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
    }

    @Override
    public synchronized void setMin(int min) {
        super.setMin(min);
    }

    /**
     * Added to progress only for display, so progress 0 with step 10 reads "10%".
     */
    private int stepLength = 0;

    /**
     * The size of the text (in pixels).
     */
    private int textSize;

    /**
     * The color of the text.
     */
    private int textColor;

    private int enabledColor;

    private int disabledColor;

    private int textHeight;

    /**
     * The suffix of text.
     */
    private String suffix = "%";

    private int horizontalPadding;

    private Paint paint;

    private int displayMode = 0;
}
