package com.fentarel.android.sdk.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Text view that paints the text twice, a stroke for the outline and then a fill on top. The
 * outline width and color come from setShadowLayer.
 */
@SuppressLint("DrawAllocation")
public class OutlineTextView extends AppCompatTextView {
    private String text = "";

    private TextPaint fillPaint;
    private TextPaint strokePaint;
    private float outlineWidth;
    private int outlineColor;
    private int ascent = 0;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean includePad = true;

    /**
     * Constructor override.
     *
     * @param context
     */
    public OutlineTextView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Constructor override.
     *
     * @param context
     * @param attrs
     */
    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Constructor override.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Rebuilds both paints from the current text size and typeface, so every setter calls it after
     * the super call has applied the new value.
     */
    private void initPaints() {
        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setTextSize(getTextSize());
        fillPaint.setColor(getCurrentTextColor());
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(getTypeface());

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(getTextSize());
        strokePaint.setColor(outlineColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(getTypeface());
        strokePaint.setStrokeWidth(outlineWidth);
    }

    /**
     * Set text to display.
     *
     * @param text
     */
    public void setText(String text) {
        super.setText(text);

        // The text must not be null, since toString() is called on it. measureWidth measures
        // getText(), so text set through any setter or from XML is measured.
        this.text = text.toString();
        this.requestLayout();
        invalidate();
    }

    /**
     * Override for text size change.
     *
     * @param size
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        this.requestLayout();
        invalidate();
        initPaints();
    }

    /**
     * Override for text color change.
     *
     * @param color
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // super.setTextColor has made it the current text color, which the new fill paint picks up.
        invalidate();
        initPaints();
    }


    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        super.setShadowLayer(radius, dx, dy, color);

        // The shadow radius becomes the outline stroke width and the shadow color becomes the
        // outline color. The superclass still receives the shadow as well.
        outlineWidth = radius;
        outlineColor = color;
        this.requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        this.requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        this.requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is drawn first so that the fill drawn after it covers the inner half of the
        // outline.
        StaticLayout strokedText = new StaticLayout(getText(),
                strokePaint,
                getWidth(),
                Layout.Alignment.ALIGN_CENTER,
                lineSpacingMultiplier,
                lineSpacingExtra,
                includePad);

        strokedText.draw(canvas);

        StaticLayout filledText = new StaticLayout(getText(),
                fillPaint,
                getWidth(),
                Layout.Alignment.ALIGN_CENTER,
                lineSpacingMultiplier,
                lineSpacingExtra,
                includePad);

        filledText.draw(canvas);
    }

    /**
     * Override of measurement to allow for stroke.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Line breaking uses the width this view would take before the outline correction is
        // added.
        StaticLayout strokedText = new StaticLayout(getText(),
                strokePaint,
                measureWidth(widthMeasureSpec),
                Layout.Alignment.ALIGN_CENTER,
                lineSpacingMultiplier,
                lineSpacingExtra,
                includePad);

        // This leaves room for the stroke on both sides plus one pixel, so an outline of 3 adds 7.
        int paddingCorrection = (int) ((2 * outlineWidth) + 1);

        // A measured height is one line's height times the line count: 20 per line, 3 lines and
        // an outline of 2 give 60 + 5 = 65. An exact height is kept for any line count.
        this.setMeasuredDimension(measureWidth(widthMeasureSpec)
                        + paddingCorrection, measureHeight(heightMeasureSpec, strokedText.getLineCount())
                        + paddingCorrection

        );
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Measure the text
            result = (int) strokePaint.measureText(getText().toString()) + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @param lineCount The number of lines the text is broken into
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec, int lineCount) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        ascent = (int) strokePaint.ascent();

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            result = (int) (-ascent + strokePaint.descent()) * lineCount
                    + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
}
