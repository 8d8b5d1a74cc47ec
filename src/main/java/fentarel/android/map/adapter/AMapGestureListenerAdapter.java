/*
 * Empty implementations of every AMap gesture callback, so a subclass overrides only the gestures
 * it handles and leaves the rest as no-ops.
 */
package fentarel.android.map.adapter;

import com.amap.api.maps.model.AMapGestureListener;

public abstract class AMapGestureListenerAdapter implements AMapGestureListener{
    public void onDoubleTap(float x, float y) {

    }

    public void onSingleTap(float x, float y) {

    }

    public void onUp(float x, float y) {

    }

    public void onDown(float x, float y) {

    }

    public void onMapStable() {

    }

    public void onFling(float x, float y) {

    }

    public void onScroll(float x, float y) {

    }

    public void onLongPress(float x, float y) {

    }
}
