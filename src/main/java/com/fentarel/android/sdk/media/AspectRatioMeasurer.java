package com.fentarel.android.sdk.media;

import android.view.View;
import android.view.View.MeasureSpec;

import java.lang.ref.WeakReference;

/**
 * Computes the size a video view should take for the current aspect mode. The view is held through
 * a WeakReference, so the measurer does not keep it alive. Mode value 2 has no constant and falls
 * into the default branches.
 */
public final class AspectRatioMeasurer {
    private static final int ASPECT_FIT = 0;
    private static final int ASPECT_FILL = 1;
    private static final int ASPECT_DISABLED = 3;
    private static final int ASPECT_16x9 = 4;
    private static final int ASPECT_4x3 = 5;

    private WeakReference<View> viewRef;

    private int aspectMode = ASPECT_FIT;

    private int measuredWidth;
    private int measuredHeight;

    private int videoWidth;
    private int videoHeight;
    private int sampleAspectNum;
    private int sampleAspectDen;
    private int videoRotation;

    public AspectRatioMeasurer(View view) {
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Returns null once the view has been garbage collected.
     */
    public View getView() {
        if (viewRef == null) {
            return null;
        }

        return viewRef.get();
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void setSampleAspectRatio(int num, int den) {
        this.sampleAspectNum = num;
        this.sampleAspectDen = den;
    }

    public void setVideoRotation(int degree) {
        this.videoRotation = degree;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 90 and 270 degrees the specs are swapped, so width and height are measured for the
        // unrotated frame.
        if (videoRotation == 90 || videoRotation == 270) {
            int temp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = temp;
        }

        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

        // With the mode disabled or the video size unknown, the defaults are kept. This also keeps
        // the divisions below from dividing by a zero video size.
        if (aspectMode == ASPECT_DISABLED
                || videoWidth <= 0 || videoHeight <= 0) {
            measuredWidth = width;
            measuredHeight = height;
            return;
        }

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.AT_MOST
                && heightSpecMode == MeasureSpec.AT_MOST) {
            int frameWidth = widthSpecSize;
            int frameHeight = heightSpecSize;

            // A zero height gives an infinite float ratio, not an exception.
            final float specAspectRatio = (float) frameWidth / (float) frameHeight;
            float targetAspectRatio;

            switch(aspectMode) {
                case ASPECT_16x9:
                    targetAspectRatio = 16.0f / 9.0f;
                    // Dimensions were swapped above, so the forced ratio is inverted to match.
                    if (videoRotation == 90 || videoRotation == 270) {
                        targetAspectRatio = 9.0f / 16.0f;
                    }
                    break;

                case ASPECT_4x3:
                    targetAspectRatio = 4.0f / 3.0f;
                    if (videoRotation == 90 || videoRotation == 270) {
                        targetAspectRatio = 3.0f / 4.0f;
                    }
                    break;

                default:
                    targetAspectRatio = (float) videoWidth / (float) videoHeight;

                    if (sampleAspectNum > 0 && sampleAspectDen > 0) {
                        // Example: 720x480 with sample ratio 32:27 gives 1.5 * 32 / 27 ≈ 1.78.
                        targetAspectRatio = targetAspectRatio * sampleAspectNum / sampleAspectDen;
                    }

                    break;
            }

            // True when the target is wider than the available box.
            boolean shouldBeWider = targetAspectRatio > specAspectRatio;

            switch (aspectMode) {
                // Fit keeps the whole frame visible. Example: box 1000x1000 at 16/9 gives
                // 1000x562.
                case ASPECT_FIT:
                case ASPECT_16x9:
                case ASPECT_4x3:
                    if (shouldBeWider) {
                        // too wide, fix by fitting ratio.
                        width = frameWidth;
                        height = (int) ((float) width / targetAspectRatio);
                    } else {
                        // too high, fix by fixed ratio.
                        height = frameHeight;
                        width = (int) ((float) height * targetAspectRatio);
                    }
                    break;
                // Fill covers the box and lets one side overflow. Example: box 1000x1000 at 16/9
                // gives 1777x1000.
                case ASPECT_FILL:
                    if (shouldBeWider) {
                        // too wide, fix by fixed ratio.
                        height = frameHeight;
                        width = (int) ((float) height * targetAspectRatio);
                    } else {
                        // too high, fix by fitting ratio.
                        width = frameWidth;
                        height = (int) ((float) width / targetAspectRatio);
                    }
                    break;
                // The video keeps its own size, shrunk to the box but never enlarged.
                default:
                    if (shouldBeWider) {
                        width = Math.min(videoWidth, frameWidth);
                        height = (int) ((float) width / targetAspectRatio);
                    } else {
                        height = Math.min(videoHeight, frameHeight);
                        width = (int) ((float) height * targetAspectRatio);
                    }

                    break;
            }
        } else if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
            // the size is fixed
            width = widthSpecSize;
            // Cross products compare the ratios without dividing. Example: 1280x720 into 1000x1000
            // gives 1280*1000 > 1000*720, so height becomes 1000*720/1280 = 562.
            height = heightSpecSize;

            // adjust size based on aspect ratio
            if ( videoWidth * height < width * videoHeight ) {
                width = height * videoWidth / videoHeight;
            } else if ( videoWidth * height > width * videoHeight ) {
                height = width * videoHeight / videoWidth;
            }
        } else if (widthSpecMode == MeasureSpec.EXACTLY) {
            // only the width is fixed, adjust the height to match aspect ratio if possible
            width = widthSpecSize;
            // Integer division truncates; for example 1000*720/1280 gives 562, not 562.5.
            height = width * videoHeight / videoWidth;
            if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                // couldn't match aspect ratio within the constraints
                height = heightSpecSize;
            }
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            // only the height is fixed, adjust the width to match aspect ratio if possible
            height = heightSpecSize;
            width = height * videoWidth / videoHeight;
            if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                // couldn't match aspect ratio within the constraints
                width = widthSpecSize;
            }
        } else {
            // neither the width nor the height are fixed, try to use actual video size
            width = videoWidth;
            height = videoHeight;
            if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                // too tall, decrease both width and height
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
            }
            if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                // too wide, decrease both width and height
                width = widthSpecSize;
                height = width * videoHeight / videoWidth;
            }
        }

        // Only stored here; the caller reads the result through getMeasuredWidth and
        // getMeasuredHeight.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setAspectMode(int mode) {
        this.aspectMode = mode;
    }
}
