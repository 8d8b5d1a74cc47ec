package com.fentarel.android.sdk.camera;
public interface ResultCallback extends CameraManager.ResultCallback {}
