// Stand-in for the editor's OpenGL video view (GL effect renderer, not in the tree). The real view
// renders decoded frames through shader filters on its own GL thread. This one is a TextureView
// that hands its surface to the SurfaceReadyListener when the system makes one available, and
// keeps the look filter and the picture adjustment it is given; nothing is rendered with them.
package com.fentarel.mediaeditor.videoeditor.videoeffect;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.VideoFilter;

public class GlVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private SurfaceReadyListener surfaceReadyListener;
    private VideoFilter filter;
    private VideoFilter adjustment;

    public GlVideoView(Context context) {
        this(context, null);
    }

    public GlVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setSurfaceReadyListener(SurfaceReadyListener listener) {
        this.surfaceReadyListener = listener;
    }

    /** The look filter. */
    public void setFilter(VideoFilter filter) {
        this.filter = filter;
    }

    /** The picture adjustment drawn after the look. */
    public void applyFilter(VideoFilter filter) {
        this.adjustment = filter;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (surfaceReadyListener != null) {
            surfaceReadyListener.onSurfaceReady(texture, new Surface(texture));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
