package fentarel.android.map.adapter;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.google.android.gms.maps.c_2;

/**
 * No-op defaults for both camera listener interfaces, so subclasses override only the callbacks
 * they use.
 */
public abstract class OnCameraChangeListenerAdapter implements AMap.OnCameraChangeListener, c_2.a_2 {

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraMove() {

    }

    public void onCameraChange(float v) {

    }
}
