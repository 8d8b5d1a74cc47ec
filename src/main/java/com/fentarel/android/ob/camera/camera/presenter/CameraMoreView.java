/*
 * Callbacks through which CameraMorePresenter pushes storage state to a UI. onValueChanged
 * receives the requested storage id first and the switch result code second.
 */
package com.fentarel.android.ob.camera.camera.presenter;

import com.fentarel.android.ob.device.StorageManager;

public interface CameraMoreView {
    void onModeChanged(int mainStorageStatus);

    void onValueChanged(int mode, int mainStorageStatus);

    void onStorageChanged(StorageManager.StorageInfo info, int mainStorageStatus);

    void onStorageStatusChanged(StorageManager.StorageInfo info, int mainStorageStatus);

    void onRecordingChanged(boolean recording);
}
