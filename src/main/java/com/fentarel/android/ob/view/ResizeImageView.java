/*
 * An image view that, when its parent fixes exactly one dimension, derives the other from a
 * width-to-height ratio of 2.2 measured without padding. If both dimensions or neither are exact,
 * the specs pass through unchanged.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that derives the non-exact dimension from the exact one at a fixed aspect ratio.
 */
public class ResizeImageView extends AppCompatImageView {
    public ResizeImageView(Context context) {
        this(context, null);
    }

    public ResizeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Padding is taken out so the ratio applies to the content area; each branch adds it back.
        int wSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int hSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            // Adding 0.5 before truncating rounds the result: an exact content width of 450 gives
            // 204.5 + 0.5, about 205.05, so 205.
            int h = (int) (wSize / ASPECT_RATIO + 0.5f) + getPaddingTop() + getPaddingBottom(); // Round
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        } else if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // An exact content height of 100 gives 220 + 0.5 = 220.5, truncated to a content width
            // of 220.
            int w = (int) (hSize * ASPECT_RATIO + 0.5f) + getPaddingLeft() + getPaddingRight(); // Round
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        }

        //重新测量控件宽、高
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final float ASPECT_RATIO = 2.2f;
}
