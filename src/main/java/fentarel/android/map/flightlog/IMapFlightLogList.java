/*
 * Contract for showing a set of flight-log points on the map; the list may be null.
 */
package fentarel.android.map.flightlog;

import android.support.annotation.Nullable;

import java.util.List;

import fentarel.android.map.sdk.IMapLatLng;

public interface IMapFlightLogList {
    <G extends IMapLatLng> void showFlightLog(@Nullable List<G> list);
}
