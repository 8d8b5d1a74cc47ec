package com.fentarel.android.sdk.media;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

public abstract class SurfaceMediaPlayer implements MediaPlayer2 {

    /**
     * This is empty here, so a subclass that does not override it ignores the surface.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setSurface(Surface surface) {
    }
}
