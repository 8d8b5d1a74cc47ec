/*
 * Mixin whose default method registers a map's advance object as the fence implementation.
 */
package fentarel.android.map.efence;

import fentarel.android.map.sdk.IMap;

public interface MapEFenceFunImp {
    default void impEFence(IMap map) {
        MapEFenceFunAdapter.getInstance().setIMapFunction(map.getIAdvance());
    }
}
