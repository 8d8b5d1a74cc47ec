package com.fentarel.android.sdk.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TextureView that renders video: it keeps the video's aspect ratio when measured and tells its
 * render callbacks when its surface comes, changes and goes. It has no SurfaceHolder, so its
 * holder gives the Surface made on its texture.
 */
public class TextureRenderView extends TextureView implements VideoView, TextureView.SurfaceTextureListener {
    private final AspectRatioMeasurer measurer;
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoView.OnLayoutChangeListener> layoutListeners = new CopyOnWriteArrayList<>();
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;

    private final RenderHolder holder = new RenderHolder() {
        @Override
        public VideoView getRenderView() {
            return TextureRenderView.this;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return null;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    public TextureRenderView(Context context) {
        super(context);
        measurer = new AspectRatioMeasurer(this);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            measurer.setVideoSize(width, height);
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
        if (surface != null) callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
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
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback c : callbacks) c.onSurfaceCreated(holder, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback c : callbacks) c.onSurfaceChanged(holder, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        for (RenderCallback c : callbacks) c.onSurfaceDestroyed(holder);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
