/*
 * Adds 2688x1520 as a fourth offered resolution between UHD and Full HD, and takes every other
 * setting from CameraParams.
 */
package com.fentarel.android.sdk.camera;

import android.content.Context;

public class ExtendedCameraParams extends CameraParams {
    private CameraManager.Size ultraHdSize = new CameraManager.Size(3840, 2160);
    private CameraManager.Size qhdSize = new CameraManager.Size(2688, 1520);
    private CameraManager.Size fullHdSize = new CameraManager.Size(1920, 1080);
    private CameraManager.Size hdSize = new CameraManager.Size(1280, 720);

    public ExtendedCameraParams(Context context) {
        super(context);
    }

    /**
     * For 2688x1520 the parent's fallback branch offers only 30 fps, and sizeTable maps it to code
     * 1.
     */
    @Override
    public CameraManager.Size[] getResolutions() {
        return new CameraManager.Size[]{
                ultraHdSize,
                qhdSize,
                fullHdSize,
                hdSize
        };
    }
}
