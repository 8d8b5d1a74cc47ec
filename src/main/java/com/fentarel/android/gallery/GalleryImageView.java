/*
 * An image view that, after normal measuring, sets its height to three quarters of its measured
 * width, so a 400-pixel-wide view becomes 300 high. When it changes the size, it calls an optional
 * listener, which is set and called under the view's lock.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GalleryImageView extends AppCompatImageView {
    private OnMeasureListener measureListener;

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public synchronized void setOnMeasureListener(OnMeasureListener listener) {
        measureListener = listener;
    }

    private synchronized void notifyMeasured() {
        if(measureListener != null) {
            measureListener.onMeasure(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredWidth() * 3 / 4;

        // Nothing changes and no callback fires when the width gives a height of 0 or the height
        // already matches.
        if(h != 0 && h != getMeasuredHeight()) {
            setMeasuredDimension(w, h);
            notifyMeasured();
        }
    }

    public interface OnMeasureListener {
        void onMeasure(GalleryImageView view);
    }
}
