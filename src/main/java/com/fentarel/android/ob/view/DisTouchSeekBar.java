/*
 * A seek bar that ignores touches: onTouchEvent returns false without calling the superclass, so
 * progress changes only when code sets it.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisTouchSeekBar extends AppCompatSeekBar {
    public DisTouchSeekBar(Context context) {
        super(context);
    }

    public DisTouchSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisTouchSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 什么也不做，禁止拖动
        return false;
    }
}
