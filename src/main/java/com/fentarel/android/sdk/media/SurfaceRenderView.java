package com.fentarel.android.sdk.media;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SurfaceView that renders video: it keeps the video's aspect ratio when measured and tells its
 * render callbacks when its surface comes, changes and goes.
 */
public class SurfaceRenderView extends SurfaceView implements VideoView, SurfaceHolder.Callback {
    private final AspectRatioMeasurer measurer;
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoView.OnLayoutChangeListener> layoutListeners = new CopyOnWriteArrayList<>();
    private boolean created;
    private int surfaceWidth;
    private int surfaceHeight;

    private final RenderHolder holder = new RenderHolder() {
        @Override
        public VideoView getRenderView() {
            return SurfaceRenderView.this;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return getHolder();
        }

        @Override
        public Surface getSurface() {
            return getHolder().getSurface();
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        measurer = new AspectRatioMeasurer(this);
        getHolder().addCallback(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            measurer.setVideoSize(width, height);
            getHolder().setFixedSize(width, height);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int num, int den) {
        if (num > 0 && den > 0) {
            measurer.setSampleAspectRatio(num, den);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int rotation) {
        measurer.setVideoRotation(rotation);
        setRotation(rotation);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measurer.setAspectMode(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            for (VideoView.OnLayoutChangeListener l : layoutListeners) l.onLayoutChanged(right - left, bottom - top, getWidth(), getHeight());
        }
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        callbacks.addIfAbsent(callback);
        // a callback added after the surface came still learns of it
        if (created) callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void addOnLayoutChangeListener(VideoView.OnLayoutChangeListener listener) {
        layoutListeners.addIfAbsent(listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        created = true;
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
        for (RenderCallback c : callbacks) c.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback c : callbacks) c.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        created = false;
        for (RenderCallback c : callbacks) c.onSurfaceDestroyed(holder);
    }
}
