/*
 * Draws its text through its own StaticLayout, centred horizontally across the full view width, in
 * place of TextView's usual drawing. The layout is rebuilt only when the size changes, using the
 * text, text size and colour current at that moment. A size change therefore has to happen before
 * onDraw runs, and text or colour changes made after it are not shown until the next rebuild.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

public class CenterTextView extends AppCompatTextView {
    private StaticLayout layout;

    private TextPaint textPaint;

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildLayout();
    }

    private void buildLayout() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getCurrentTextColor());

        // Line spacing multiplier 1.0, no extra spacing and no font padding; lines wrap at the
        // view's width.
        layout = new StaticLayout(getText(), textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layout.draw(canvas);
    }
}
