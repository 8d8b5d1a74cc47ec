package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.fentarel.android.sdk.camera.CameraManager;

/**
 * Overlay over the live view for timed shots: a countdown of whole seconds drawn in the middle,
 * after which the photo is taken through CameraManager, and the face or gesture regions the
 * camera reports, drawn as frames (in view pixels).
 */
public class TakePhotoOverlay extends View {
    public static final String PREF_KEY_FIRST = "TakePhotoOverlay_key_first";
    public static final String PREF_KEY_SECOND = "TakePhotoOverlay_key_second";

    public interface CountdownListener {
        void onCountdownStart();

        void onCountdownEnd();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CountdownListener countdownListener;
    private int secondsLeft;
    private CameraManager.FaceRegion[] faceRegions = new CameraManager.FaceRegion[0];
    private int photoMode;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            invalidate();
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000L);
            } else {
                CameraManager.getInstance().takePhoto((CameraManager.CaptureCallback) null);
                finishCountdown();
            }
        }
    };

    public TakePhotoOverlay(Context context) {
        this(context, null);
    }

    public TakePhotoOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(72 * getResources().getDisplayMetrics().scaledDensity);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void startCountdown(int seconds) {
        startCountdown(seconds, null);
    }

    /**
     * A countdown already running is replaced. Zero or fewer seconds takes the photo at once.
     */
    public void startCountdown(int seconds, CountdownListener listener) {
        handler.removeCallbacks(tick);
        countdownListener = listener;
        secondsLeft = Math.max(seconds, 0) + 1;
        if (countdownListener != null) {
            countdownListener.onCountdownStart();
        }
        tick.run();
    }

    public boolean isCountingDown() {
        return secondsLeft > 0;
    }

    /**
     * Stops the countdown without taking the photo.
     */
    public void cancelCountdown() {
        handler.removeCallbacks(tick);
        if (secondsLeft > 0) {
            secondsLeft = 0;
            invalidate();
            finishCountdown();
        }
    }

    private void finishCountdown() {
        CountdownListener listener = countdownListener;
        countdownListener = null;
        if (listener != null) {
            listener.onCountdownEnd();
        }
    }

    public void showFaceRegions(CameraManager.FaceRegion[] regions, int photoMode) {
        this.faceRegions = regions == null ? new CameraManager.FaceRegion[0] : regions;
        this.photoMode = photoMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Face frames (photo mode 17) are white, gesture frames (any other mode) green.
        framePaint.setColor(photoMode == 17 ? Color.WHITE : Color.GREEN);
        for (CameraManager.FaceRegion region : faceRegions) {
            canvas.drawRect(region.left, region.top, region.right, region.bottom, framePaint);
        }
        if (secondsLeft > 0) {
            float y = getHeight() / 2F - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(secondsLeft), getWidth() / 2F, y, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
