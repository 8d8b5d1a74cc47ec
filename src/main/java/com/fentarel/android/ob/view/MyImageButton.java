/*
 * An image button that remembers the last background and image resource ids passed to its setters,
 * so callers can read back which resources are showing.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class MyImageButton extends AppCompatImageButton {
    public MyImageButton(Context context) {
        super(context);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // The id is recorded after the superclass applies it; drawables set by other means leave
        // these values as they were.
        backgroundResource = resid;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.imageResource = resId;
    }

    public int getImageResource() {
        return imageResource;
    }

    /**
     * Both stay 0 until the matching resource setter is called.
     */
    private int backgroundResource = 0,imageResource = 0;
}
