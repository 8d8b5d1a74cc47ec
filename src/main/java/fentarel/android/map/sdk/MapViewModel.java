/*
 * ViewModel exposing the current IMap and a Boolean minify flag as MutableLiveData that any holder
 * can both observe and set.
 */
package fentarel.android.map.sdk;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class MapViewModel extends ViewModel {

    private MutableLiveData<IMap> mapLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> minifyLiveData = new MutableLiveData<>();


    public MutableLiveData<IMap> getMapLiveData() {
        return mapLiveData;
    }

    public MutableLiveData<Boolean> getMinifyLiveData() {
        return minifyLiveData;
    }
}
