/*
 * Lazily created singleton that stores the fence implementation and hands it to callers.
 * getIMapEFenceFunction throws NullPointerException until an implementation has been registered.
 */
package fentarel.android.map.efence;

public class MapEFenceFunAdapter {
    private static MapEFenceFunAdapter mapFunAdapter;
    private IMapEFenceFunction iMapFunction;

    private MapEFenceFunAdapter() {
    }

    public static MapEFenceFunAdapter getInstance() {
        if (mapFunAdapter == null) {
            mapFunAdapter = new MapEFenceFunAdapter();
        }
        return mapFunAdapter;
    }

    /**
     * Package-private, so only classes in this package, such as MapEFenceFunImp, can register an
     * implementation.
     */
    void setIMapFunction(IMapEFenceFunction iMapFunction) {
        this.iMapFunction = iMapFunction;
    }

    public IMapEFenceFunction getIMapEFenceFunction() {
        if (iMapFunction == null) {
            throw new NullPointerException("未设置IMapEFenceFunction");
        }
        return iMapFunction;
    }
}
