package fentarel.android.map.sdk;

import android.arch.lifecycle.n;
import android.arch.lifecycle.t;

/**
 * Shares the current IMap and its minified flag, each in its own holder.
 */
public class MapViewModel extends t {

    private n<IMap> mapLiveData = new n<>();

    private n<Boolean> minifyLiveData = new n<>();


    public n<IMap> getMapLiveData() {
        return mapLiveData;
    }

    public n<Boolean> getMinifyLiveData() {
        return minifyLiveData;
    }
}
