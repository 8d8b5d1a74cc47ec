/*
 * Base class for the camera settings fragments. Its onCreateView creates a Handler and fetches the
 * shared CameraManager, then returns no view, so a subclass must call super before using either
 * field and must inflate its own layout. The two empty hooks let a parent forward resume and
 * visibility events.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.sdk.camera.CameraManager;

public abstract class CameraBaseFragment extends Fragment {
    protected CameraManager cameraSdk;
    protected Handler handler;
    /**
     * Static, so one callback is shared by every instance and outlives any single fragment.
     */
    public static StatusCallback statusCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        handler = new Handler();
        cameraSdk = CameraManager.getInstance();
        return null;
    }

    protected void onVisibilityChanged(boolean hidden) {

    }
    protected void refreshContent() {

    }

    public interface StatusCallback{
        void onStatus(String msg);
    }
}
