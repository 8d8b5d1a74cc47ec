/*
 * Frame layout that sets its own height from its width when given an exact width and no height
 * limit, keeping its content at 16:9 or 4:3. Any other pair of measure modes goes to FrameLayout
 * unchanged.
 */
package com.fentarel.android.ob.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MJMediaPlayerContainer extends FrameLayout {

    // 0: 16:9，其它: 4:3
    private int aspectRatioMode = 0;

    public MJMediaPlayerContainer(Context context) {
        this(context, null);
    }

    public MJMediaPlayerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MJMediaPlayerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec);
        // Only an exact width paired with an unspecified height is changed, and the height becomes
        // an exact spec.
        if (width == MeasureSpec.EXACTLY && height == MeasureSpec.UNSPECIFIED) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            float trim = measuredWidth - getPaddingLeft() - getPaddingRight();
            int measuredHeight;
            if (aspectRatioMode == 0) {
                // Padding is removed before scaling, and adding 0.5 rounds to the nearest pixel:
                // 1080 px wide with no padding gives 1080 * 9 / 16 = 607.5, which becomes 608 px.
                measuredHeight = (int) (trim * 9.0 / 16.0 + 0.5);
            } else {
                measuredHeight = (int) (trim * 3.0 / 4.0 + 0.5);
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
