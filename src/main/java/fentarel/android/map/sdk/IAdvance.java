/*
 * Extended map features: it inherits IMapEFenceFunction and IMapFlightLog, builds waypoint and POI
 * helpers from a WaypointTaskViewModel, and returns a snapshot through a CommonCallback of Bitmap.
 */
package fentarel.android.map.sdk;

import android.graphics.Bitmap;

import fentarel.android.map.efence.IMapEFenceFunction;
import fentarel.android.map.flightlog.IMapFlightLog;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public interface IAdvance extends IMapEFenceFunction, IMapFlightLog{

    IMapWaypointFunction getMapWaypointFunction(WaypointTaskViewModel vm);

    IMapPOIFunction getMapPOIFunction(WaypointTaskViewModel vm);

    void snapShot(CommonCallback<Bitmap> callback);

}
