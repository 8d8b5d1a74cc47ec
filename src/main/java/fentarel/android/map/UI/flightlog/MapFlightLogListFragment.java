/*
 * Hosts a map as the fragment's whole view and forwards a flight log's points to it. onCreateView
 * builds a MapView and returns it as the view. onViewCreated registers the fragment's lifecycle
 * with the map, then initializes it with a bit set where only bit 0 is set. showFlightLog accepts
 * a nullable list and hands it unchanged to the map's advance interface, so it needs onCreateView
 * to have run first.
 */
package fentarel.android.map.UI.flightlog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import fentarel.android.map.MapView;
import fentarel.android.map.flightlog.IMapFlightLogList;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.IMapLatLng;

public class MapFlightLogListFragment extends Fragment implements IMapFlightLogList {

    /**
     * Set in onCreateView; null until then. The same object is both the map interface and the
     * view.
     */
    IMap map;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        map = new MapView(getContext());
        // The cast relies on MapView implementing both IMap and View.
        return (View) map;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        map.getIBase().addLifecycleObserver(getLifecycle());
        // Init options: an 8-bit set with only bit 0 on.
        BitSet bitSet = new BitSet(8);
        bitSet.set(0);
        map.getIBase().init(bitSet);
    }

    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> list) {
        // The list may be null and is forwarded as is; the map decides how to handle it.
        map.getIAdvance().showFlightLog(list);
    }

    // Shows a fixed sample flight log.
    private void testCode() {
        List<IMapLatLng> list = new ArrayList<>();
        // Local class holding a single fixed coordinate pair.
        class _IMapLatLng implements IMapLatLng {
            double lat;
            double lng;

            public _IMapLatLng(double lat, double lng) {
                this.lat = lat;
                this.lng = lng;
            }

            @Override
            public double getMapLatitude() {
                return lat;
            }

            @Override
            public double getMapLongitude() {
                return lng;
            }
        }
        // Seven points whose latitude rises by 0.02 per step to 31.3912, then falls back to
        // 31.3612 and 31.3712.
        Collections.addAll(list, new _IMapLatLng[]{new _IMapLatLng(31.3111869499, 120.6021307147),
                new _IMapLatLng(31.3311869499, 120.6621307147),
                new _IMapLatLng(31.3511869499, 120.6621307147),
                new _IMapLatLng(31.3711869499, 120.6821307147),
                new _IMapLatLng(31.3911869499, 120.6321307147),
                new _IMapLatLng(31.3611869499, 120.6221307147),
                new _IMapLatLng(31.3711869499, 120.6121307147)});
        map.getIAdvance().showFlightLog(list);
    }
}
