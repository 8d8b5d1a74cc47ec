package com.fentarel.android.ob.camera.camera;

import com.fentarel.android.sdk.camera.CameraManager;

/**
 * The camera settings the white balance and video format pages read and change, held by
 * CameraManager.
 */
public final class CameraSettings {
    private CameraSettings() {
    }

    public static int getWhiteBalance() {
        return CameraManager.getInstance().getWhiteBalance();
    }

    public static void setWhiteBalance(int mode, CameraManager.ResultCallback callback) {
        CameraManager.getInstance().setWhiteBalance(mode, callback);
    }

    public static int[] getSupportedWhiteBalances() {
        return CameraManager.getInstance().getSupportedWhiteBalances();
    }

    public static void addWhiteBalanceListener(CameraManager.ChangeListener listener) {
        CameraManager.getInstance().addWhiteBalanceListener(listener);
    }

    public static void removeWhiteBalanceListener(CameraManager.ChangeListener listener) {
        CameraManager.getInstance().removeWhiteBalanceListener(listener);
    }

    public static int[] getSupportedFps(CameraManager.Size size) {
        return CameraManager.getInstance().getSupportedFps(size);
    }
}
