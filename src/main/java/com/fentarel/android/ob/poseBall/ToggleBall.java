/*
 * Draws a filled disc with a white letter, H normally and G when selected, at the canvas centre
 * plus the offsets and only while active. init sets up the paints and measures the current letter.
 * setSelected re-measures only when the state actually changes.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * ClassName ToggleBall
 */
class ToggleBall extends BallRenderer {

    private static final int ACCENT_COLOR = Color.parseColor("#00E999");

    private Paint fillPaint;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    private boolean selected = false;

    @Override
    void init() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(ACCENT_COLOR);

        textPaint = new Paint(fillPaint);
        textPaint.setColor(Color.WHITE);
        // Radius 50 gives 60 px text.
        textPaint.setTextSize(getRadius() * 1.2f);

        updateTextBounds();
    }

    public void setSelected(boolean selected) {
        if (this.selected == selected) return;
        this.selected = selected;
        updateTextBounds();
    }

    private void updateTextBounds() {
        // setSelected can run before setSize has called init; then only the flag is stored, and
        // init measures the right letter later.
        if (textPaint != null) {
            String text = selected ? "G" : "H";
            textPaint.getTextBounds(text, 0, 1, textBounds);
        }
    }

    @Override
    void draw(Canvas canvas) {
        if (!active) return;

        float cx = getCenterX(canvas) + offsetX;
        float cy = getCenterY(canvas) + offsetY;

        canvas.drawCircle(cx, cy, getRadius(), fillPaint);
        String text = selected ? "G" : "H";
        // The baseline is shifted by the glyph's vertical centre so the letter sits centred on cy.
        canvas.drawText(text, cx, cy - textBounds.exactCenterY(), textPaint);
    }
}
