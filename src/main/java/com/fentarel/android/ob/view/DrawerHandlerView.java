/*
 * An image handle that turns vertical flings and clicks into "to top" or "to bottom" callbacks.
 * The direction depends on which of two handle icons is showing. setImageResource records the icon
 * id, and both onClick and the fling detector compare against it. A handle showing the bottom icon
 * reacts only to downward flings, and any other icon makes both ignore the gesture.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;

public class DrawerHandlerView extends AppCompatImageView implements View.OnClickListener {
    private GestureDetector gestureDetector;
    private OnFlingChangeListener flingListener;
    // 图片资源
    private int imageResId;

    public interface OnFlingChangeListener {
        void onFlingToTop();

        void onFlingToBottom();
    }

    public DrawerHandlerView(Context context) {
        this(context, null);
    }

    public DrawerHandlerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerHandlerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        // Being clickable makes the superclass consume ACTION_DOWN, so the view keeps receiving
        // the whole gesture and the detector can see complete flings.
        setClickable(true);
        gestureDetector = new GestureDetector(context, new FlingGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, and its result is ignored, so the superclass still
        // handles presses and clicks as usual.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // 点击事件, 根据当前图片回调对应方向
        if (imageResId == R.mipmap.ic_fling_to_bottom_handle) {
            if (flingListener != null) {
                flingListener.onFlingToBottom();
            }
        } else if (imageResId == R.mipmap.ic_fling_to_top_handle) {
            if (flingListener != null) {
                flingListener.onFlingToTop();
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Only ids set through this method are tracked. Setting a drawable or bitmap directly
        // leaves the previous id in place.
        imageResId = resId;
    }

    public int getImageResource() {
        return imageResId;
    }

    public void setOnFlingChangeListener(OnFlingChangeListener flingChangeListener) {
        this.flingListener = flingChangeListener;
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingListener != null) {
                // Screen y grows downward, so a positive velocityY is a downward fling.
                if (velocityY > 0 && imageResId == R.mipmap.ic_fling_to_bottom_handle) {
                    flingListener.onFlingToBottom();
                }
                if (velocityY < 0 && imageResId == R.mipmap.ic_fling_to_top_handle) {
                    flingListener.onFlingToTop();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
