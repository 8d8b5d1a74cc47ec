/*
 * Callbacks through which ExposureParamsPresenter pushes readiness and three photo settings, each
 * either as a single value or as a supported list plus the current value.
 */
package com.fentarel.android.ob.camera.camera.presenter;

public interface ExposureView {
    void onIsoChanged(int iso);

    void onIsoListChanged(int[] supportedIso, int currentIso);

    void onAeLockChanged(boolean lock);

    void onShutterChanged(int shutter);

    void onShutterListChanged(int[] supportedShutters, int currentShutter);

    void onApertureChanged(int aperture);

    void onApertureListChanged(int[] supportedApertures, int currentAperture);
}
