package com.fentarel.mediaeditor.videoeditor.videoeffect;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface SurfaceReadyListener {
    void onSurfaceReady(SurfaceTexture texture, Surface surface);
}
