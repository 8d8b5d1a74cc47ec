/*
 * Inflates the checking-in-progress layout and spins its loading image in an endless linear
 * rotation, one full turn every 3333 ms. The spin starts at construction and restarts on attach if
 * it is not running. It is cancelled on detach, so a hint removed by a swap stops animating.
 */
package fentarel.android.ota.check;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class HintCheckLoadingView extends FrameLayout {
    private ObjectAnimator animator;

    public HintCheckLoadingView(Context context) {
        this(context, null);
    }

    public HintCheckLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintCheckLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.hint_check_loading_view, this, true);
        animator =
                ObjectAnimator.ofFloat(findViewById(R.id.loading_image), "rotation", 0f, 360f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3333);
        // Starting this animator cancels any other running ObjectAnimator on the same target and
        // property.
        animator.setAutoCancel(true);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
