package com.fentarel.android.sdk.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CenterLayout extends ViewGroup {

    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    private int layoutWidth;
    private int layoutHeight;

    public CenterLayout(Context context) {
        super(context);
    }

    public CenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Accepts only this layout's own params.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes addView convert them through
        // generateLayoutParams, so the casts in onMeasure and onLayout hold.
        return p instanceof CenterLayoutParams;
    }

    /*
     * Wraps the given params in a CenterLayoutParams.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {

        return new CenterLayoutParams(p);
    }

    /**
     * Custom per child layout parameters.
     */
    static public class CenterLayoutParams extends ViewGroup.LayoutParams {

        /**
         * The horizontal margin from the left of the container, in pixels.
         */
        public int marginLeft;

        /**
         * The vertical margin from the top of the container, in pixels.
         */
        public int marginTop;

        /**
         * Creates CenterLayoutParams copied from the given params.
         */
        public CenterLayoutParams(ViewGroup.LayoutParams source) {
            // The base copy takes only width and height, so marginLeft and marginTop start at 0.
            super(source);
        }
    }

    /**
     * Overridden method needed to compute sizes in
     * Wrap Content cases.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // All present children are considered when computing
        // the size of this container.
        int count = getChildCount();
        int maxWidth = 0, maxHeight = 0;
        int childRight, childBottom;

        // Find out how big everyone wants to be
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Compute widest and lowest boundaries for
        // the usable size of this container
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CenterLayoutParams lp =
                        (CenterLayoutParams) child.getLayoutParams();

                // Each child's far edge counts from the container origin: a margin of 10 plus a
                // width of 50 reaches 60.
                childRight = lp.marginLeft + child.getMeasuredWidth();
                childBottom = lp.marginTop + child.getMeasuredHeight();

                // The size is the largest extent of any visible child. With no visible children
                // both stay 0 before padding is added.
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Account for padding too
        maxWidth += paddingLeft + paddingRight;
        maxHeight += paddingTop + paddingBottom;

        // Check against minimum sizes
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // Report our final size
        int widthSizeAndState =
                resolveSize(maxWidth, widthMeasureSpec);

        int heightSizeAndState =
                resolveSize(maxHeight, heightMeasureSpec);

        setMeasuredDimension(widthSizeAndState,
                heightSizeAndState);
    }

    /**
     * Centers each visible child in this layout, offset by
     * the padding and the child's margins.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;

        int count = getChildCount();
        int childLeft;
        int childTop;

        // Centering uses the full measured size, padding included, and then adds paddingLeft and
        // paddingTop on top.
        layoutWidth = this.getMeasuredWidth();
        layoutHeight = this.getMeasuredHeight();

        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CenterLayoutParams lp =
                        (CenterLayoutParams) child.getLayoutParams();

                // Compute the child's position, taking padding
                // into account
                childLeft = paddingLeft + lp.marginLeft;

                // A positive width is a fixed size in pixels. MATCH_PARENT and WRAP_CONTENT are
                // negative and fall through to the measured width.
                if(lp.width > 0)
                {
                    // For a layout 300 wide and a child 100 wide, the offset is (300 - 100) / 2 =
                    // 100. A child wider than the layout gets a negative offset and overhangs the
                    // left edge.
                    childLeft += (int)((layoutWidth - lp.width)/2.);
                }
                else
                {
                    childLeft += (int)((layoutWidth - child.getMeasuredWidth())/2.);
                }

                childTop = paddingTop + lp.marginTop;

                if(lp.height > 0)
                {
                    // The same rule applies vertically: a height of 200 and a child of 50 give an
                    // offset of 75.
                    childTop += (int)((layoutHeight - lp.height)/2.);
                }
                else
                {
                    childTop += (int)((layoutHeight - child.getMeasuredHeight())/2.);
                }

                // And finally, tell the child to position itself
                // with those coordinates.
                child.layout(childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }
}
