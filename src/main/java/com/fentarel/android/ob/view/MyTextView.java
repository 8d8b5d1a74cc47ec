package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Remembers the last background resource id passed in, so callers can read it back.
 */
public class MyTextView extends AppCompatTextView {
    private int backgroundResource = 0;

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        backgroundResource = resid;
    }

    /**
     * Returns 0 until setBackgroundResource is called.
     */
    public int getBackgroundResource() {
        return backgroundResource;
    }
}
