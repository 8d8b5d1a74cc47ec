/*
 * Frame layout that holds one render view and hands its drawing surface to the camera SDK, either
 * as the main stream or as the secondary stream. Call setMainVideoView before startPlayback,
 * because the choice is locked once playback starts. startPlayback registers size and state
 * listeners, then rebuilds the render view. When that view reports its surface, the surface is
 * passed to the SDK, but only while started. Size reports are posted to the handler, which applies
 * the new video size and aspect mode. A camera state change swaps in a fresh surface render view.
 * stopPlayback unregisters the listeners, clears the SDK surface and resets the sizes.
 */
package com.fentarel.android.ob.camera.camera;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media.SurfaceRenderView;
import com.fentarel.android.sdk.media.TextureRenderView;
import com.fentarel.android.sdk.media.VideoView;

public class CameraVideoView extends FrameLayout {

    private VideoView renderView;
    private VideoView.RenderHolder currentSurface = null;

    private Handler handler = new Handler();

    private int videoWidth;
    private int videoHeight;
    private int viewportWidth;
    private int viewportHeight;

    private CameraManager sdk;
    private boolean started = false;

    private Context context;
    private boolean mainVideo = true;

    VideoView.OnLayoutChangeListener surfaceSizeListener = new VideoView.OnLayoutChangeListener() {
        @Override
        public void onLayoutChanged(int width, int height, int viewWidth, int viewHeight) {
            // Only the main stream tells the SDK the laid-out size; a secondary view ignores
            // layout changes.
            if (mainVideo) sdk.setGraphicsSize(width, height);
        }
    };

    VideoView.RenderCallback surfaceListener = new VideoView.RenderCallback() {
        @Override
        public void onSurfaceCreated(@NonNull VideoView.RenderHolder holder, int width, int height) {
            // Callbacks from a render view that has since been replaced are ignored, so an old
            // view cannot overwrite or clear the current surface.
            if (holder.getRenderView() != renderView) {
                Log.e("VideoView", "onSurfaceCreated: unmatched render callback\n");
                return;
            }
            // The holder is stored even when not started, but the SDK only gets the surface when
            // started is true.
            currentSurface = holder;
            if (started) {
                // The Surface comes from the SurfaceHolder when the holder has one, and otherwise
                // from the holder's own surface.
                if (currentSurface.getSurfaceHolder() != null) {
                    if (mainVideo) sdk.setMainSurface(currentSurface.getSurfaceHolder().getSurface());
                    else sdk.setSecondarySurface(currentSurface.getSurfaceHolder().getSurface());
                } else {
                    if (mainVideo) sdk.setMainSurface(currentSurface.getSurface());
                    else sdk.setSecondarySurface(currentSurface.getSurface());
                }
            }
        }

        @Override
        public void onSurfaceChanged(@NonNull VideoView.RenderHolder holder,
                                     int format,
                                     int width,
                                     int height) {
            if (holder.getRenderView() != renderView) {
                Log.e("VideoView", "onSurfaceChanged: unmatched render callback\n");
                return;
            }
        }

        @Override
        public void onSurfaceDestroyed(@NonNull VideoView.RenderHolder holder) {
            if (holder.getRenderView() != renderView) {
                Log.e("VideoView", "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            currentSurface = null;

            // The cast picks the Surface overload of the setter when passing null.
            if (mainVideo) sdk.setMainSurface((Surface) null);
            else sdk.setSecondarySurface((Surface) null);
        }
    };

    private CameraManager.ChangeListener videoSizeListener
            = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderView != null) {
                        CameraManager.Size size;
                        if (mainVideo) size = sdk.getPreviewSize();
                        else size = sdk.getSecondarySize();
                        videoWidth = size.width;
                        videoHeight = size.height;
                        renderView.setVideoSize(videoWidth, videoHeight);
                        renderView.setVideoSampleAspectRatio(viewportWidth, viewportHeight);
                        // Example: a 1280x720 stream gives about 1.78 and takes aspect mode 3,
                        // while 640x480 gives about 1.33 and takes mode 0. If the height is 0 the
                        // float division gives Infinity (mode 3) or NaN for 0/0 (mode 0).
                        if (((float) videoWidth / (float) videoHeight) > 1.7f) {
                            renderView.setAspectRatio(3);
                        } else {
                            renderView.setAspectRatio(0);
                        }
                    }
                    // Requests a layout even when no render view is attached.
                    requestLayout();
                }
            });
        }
    };

    private CameraManager.ChangeListener cameraStateListener
            = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each state change replaces the render view with a new SurfaceRenderView.
                    // This triggers fresh surface callbacks, which re-send the surface to the SDK.
                    useSurfaceRender();
                }
            });
        }
    };

    public CameraVideoView(Context context) {
        super(context);
        initView(context);
    }

    public CameraVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Runs from the constructors and again from startPlayback. Each call replaces the render view.
     * When started is already true, the video size starts at 1280x720; otherwise it starts at 0x0,
     * so setRenderView skips setVideoSize.
     */
    private void initView(Context context) {
        sdk = CameraManager.getInstance();

        this.context = context;

        if (started) {
            videoWidth = 1280;
            videoHeight = 720;
        } else {
            videoWidth = videoHeight = 0;
        }

        viewportWidth = viewportHeight = 0;


        useSurfaceRender();


        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private void useSurfaceRender() {
        setRender(1);
    }

    public void setRenderView(VideoView view) {
        // Before attaching a new render view, the old one loses its render callback and is removed
        // from this layout.
        if (renderView != null) {
            View currentView = renderView.getView();
            renderView.removeRenderCallback(surfaceListener);
            renderView = null;
            removeView(currentView);
        }
        if (view == null) return;

        renderView = view;
        view.setAspectRatio(0);
        // Sizes are only passed on when both sides are positive, so the 0x0 reset state leaves the
        // new view at its defaults.
        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }

        if (viewportWidth > 0 && viewportHeight > 0) {
            renderView.setVideoSampleAspectRatio(viewportWidth, viewportHeight);
        }
        View currentView = renderView.getView();

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        currentView.setLayoutParams(lp);

        addView(currentView);
        renderView.addRenderCallback(surfaceListener);
        renderView.addOnLayoutChangeListener(surfaceSizeListener);
        renderView.setVideoRotation(0);
    }

    /**
     * 0 removes the render view, 1 installs a SurfaceRenderView, 2 installs a TextureRenderView,
     * and any other value changes nothing.
     */
    public void setRender(int render) {
        switch (render) {
            case 0:
                setRenderView(null);
                break;
            case 1: {
                SurfaceRenderView rendeerView = new SurfaceRenderView(getContext());
                setRenderView(rendeerView);
                break;
            }
            case 2: {
                TextureRenderView rendeerView = new TextureRenderView(getContext());
                setRenderView(rendeerView);
                break;
            }
        }
    }

    public void setMainVideoView(boolean mainVideo) {
        if (started) {
            Log.e("VideoView", "video view is playing video, can not change this property");
            return;
        }
        this.mainVideo = mainVideo;
    }

    public void startPlayback() {
        // A second call while already started is ignored, so listeners are not registered twice.
        if (started) return;
        if (mainVideo) {
            sdk.addMainSizeListener(videoSizeListener);
            sdk.addMainStateListener(cameraStateListener);
        } else {
            sdk.addSecondarySizeListener(videoSizeListener);
            sdk.addSecondaryStateListener(cameraStateListener);
        }
        // Must be set before initView, so the rebuilt view gets the 1280x720 default and its
        // surface callback forwards the surface to the SDK.
        started = true;
        initView(context);
    }

    public void stopPlayback() {
        // Cleared first, so a surface callback that arrives from here on no longer hands a surface
        // to the SDK.
        started = false;
        if (mainVideo) {
            sdk.removeMainSizeListener(videoSizeListener);
            sdk.removeMainStateListener(cameraStateListener);
            sdk.setMainSurface((Surface) null);
        } else {
            sdk.removeSecondarySizeListener(videoSizeListener);
            sdk.removeSecondaryStateListener(cameraStateListener);
            sdk.setSecondarySurface((Surface) null);
        }
        resetSize();
    }

    /**
     * Zeroes the video and viewport sizes, then installs a new surface render view so the next
     * playback starts from a clean view.
     */
    public void resetSize() {
        videoWidth = videoHeight = 0;
        viewportWidth = viewportHeight = 0;
        useSurfaceRender();
    }
}
