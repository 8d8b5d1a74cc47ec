/*
 * No-op base for both AMap and Google Maps camera listeners, so one subclass can serve either map
 * by overriding only the callbacks it needs, including the extra float overload.
 */
package fentarel.android.map.adapter;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.google.android.gms.maps.GoogleMap;

public abstract class OnCameraChangeListenerAdapter implements AMap.OnCameraChangeListener, GoogleMap.OnCameraMoveListener {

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
