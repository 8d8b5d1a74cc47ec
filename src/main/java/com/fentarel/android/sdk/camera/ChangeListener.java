package com.fentarel.android.sdk.camera;
public interface ChangeListener extends CameraManager.ChangeListener {}
