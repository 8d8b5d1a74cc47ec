/*
 * Shows a download indicator whose background frame animation starts at construction, next to a
 * label that counts to each new percentage. setProgress animates the number shown from the last
 * target to the new one over half a second. The stored progress jumps to the new target at once,
 * and the text is updated through the view's message queue on each animation frame.
 */
package com.fentarel.android.ob.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

import java.util.Locale;

public class MJDownloadProgressView extends LinearLayout {

    private ImageView indicatorView;
    private TextView  progressTextView;
    /**
     * Holds the last target passed to setProgress, not the number on screen, and becomes the start
     * of the next animation.
     */
    private int progress;

    public MJDownloadProgressView(Context context) {
        this(context, null);
    }

    public MJDownloadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MJDownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.include_flight_college_download_progress, this);
        indicatorView = (ImageView) findViewById(R.id.iv_download_indicator);
        progressTextView = (TextView) findViewById(R.id.tv_download_progress_text);
        // The indicator's background in the layout must be an AnimationDrawable, or this cast
        // throws ClassCastException during construction.
        AnimationDrawable animationDrawable = (AnimationDrawable) indicatorView.getBackground();
        animationDrawable.start();
    }

    public void setProgress(int progress) {
        final int start = this.progress;
        final int end = progress;
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                // Each animation frame queues one text update through post instead of setting the
                // text directly in the listener.
                MJDownloadProgressView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // A value of 37 renders as "37%", because the percent sign is passed as an
                        // argument rather than written in the format string.
                        progressTextView.setText(String.format(Locale.getDefault(), "%d%s", value, "%"));
                    }
                });
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // Stored before the animation finishes, so a quick second call starts from this target,
        // not from the number currently shown.
        this.progress = progress;
    }
}
