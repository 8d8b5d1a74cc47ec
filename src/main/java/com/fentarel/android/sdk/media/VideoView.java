package com.fentarel.android.sdk.media;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A view that renders video and takes the video's size, sample aspect ratio, rotation and an
 * aspect mode.
 */
public interface VideoView {
    interface OnLayoutChangeListener {
        void onLayoutChanged(int left, int top, int right, int bottom);
    }

    /**
     * Gives access to both the SurfaceHolder and the Surface of the same render view.
     */
    interface RenderHolder {
        VideoView getRenderView();
        SurfaceHolder getSurfaceHolder();
        Surface getSurface();
    }

    interface RenderCallback {
        void onSurfaceCreated(RenderHolder holder, int w, int h);
        void onSurfaceChanged(RenderHolder holder, int format, int w, int h);
        void onSurfaceDestroyed(RenderHolder holder);
    }

    View getView();
    void setVideoSize(int width, int height);
    void setVideoSampleAspectRatio(int num, int den);
    void setVideoRotation(int rotation);
    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderCallback callback);
    void removeRenderCallback(RenderCallback callback);
    void addOnLayoutChangeListener(OnLayoutChangeListener listener);
}
