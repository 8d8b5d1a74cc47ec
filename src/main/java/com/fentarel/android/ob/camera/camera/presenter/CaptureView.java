/*
 * Callbacks through which StoragePresenter pushes capture state to a UI: video sizes and fps,
 * bitrate options, capture formats, a product feature flag and the enabled toggle.
 */
package com.fentarel.android.ob.camera.camera.presenter;

import com.fentarel.android.sdk.camera.CameraManager;

public interface CaptureView {
    void onFormatChanged(int type);

    void onOptionsChanged(int[] supportedFileCountMode, int currentFileCountMode);

    void onFileChanged(CameraManager.Size size, int fps, boolean countDownSupported);

    void onFilesChanged(CameraManager.Size[] sizes, CameraManager.Size size, int fps, boolean countDownSupported);

    void onEnabledChanged(boolean enabled);

    void onOptionsListChanged(int[] type, int currentFormat);
}
