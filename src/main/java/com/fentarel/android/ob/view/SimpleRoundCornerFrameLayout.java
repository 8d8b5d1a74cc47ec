/*
 * Clips the children of a FrameLayout to a rounded rectangle covering the whole view, with one
 * radius shared by all four corners.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fentarel.android.ob.util.AppVersion;

import java.util.Arrays;

public class SimpleRoundCornerFrameLayout extends FrameLayout {
    /**
     * Eight values, an x and a y radius for each corner. They stay 0, giving square corners, until
     * setRadius is called.
     */
    private float[] radii = new float[8];
    private Path clipPath = new Path();

    public SimpleRoundCornerFrameLayout(Context context) {
        this(context, null);
    }

    public SimpleRoundCornerFrameLayout(Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public SimpleRoundCornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(float radius) {
        // Does not invalidate, so the new radius takes effect on the next draw.
        Arrays.fill(radii, radius);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        clipPath.reset();
        // The addRoundRect overload taking coordinates and a radii array exists only from Lollipop
        // on; older releases clip to a plain rectangle.
        if (AppVersion.isLollipopOrLater()) {
            clipPath.addRoundRect(0, 0, getWidth(), getHeight(),radii, Path.Direction.CW);
        } else {
            clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        }
        // The clip is set just before the children are drawn, so it applies to them but not to the
        // view's own background, which draw paints earlier.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
