/*
 * Paired helpers for the AMap and Google Maps SDKs. The bounds methods build a box centred on a
 * base point, wide enough for the largest latitude offset and the largest longitude offset of any
 * given point, for fitting the camera. The isMoveCamera methods project two positions to screen
 * pixels and report whether they lie at least PADDING apart. When they do, the new position is
 * written into the caller's PointD, so the next call measures from it.
 */
package fentarel.android.map.utils;

import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class MapCameraUtils {

    /**
     * 48dp converted to pixels with the system display metrics, so at density 3 it is 144 px.
     */
    public final static int PADDING = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 48, Resources.getSystem()
                    .getDisplayMetrics());

    // ------------------------------------------- 地图工具------------------------------------------------
    public static LatLngBounds getAMapBounds(@NonNull LatLng basePoint,
                                             LatLng... points) {
        // The offsets start at zero, so with no points, or only null ones, the bounds collapse to
        // basePoint itself.
        float baseLatDiff = 0;
        float baseLngDiff = 0;
        for (LatLng point : points) {
            if (point != null) {
                float temp = (float) Math.abs(point.latitude
                        - basePoint.latitude);
                if (temp > baseLatDiff) {
                    baseLatDiff = temp;
                }
                temp = (float) Math.abs(point.longitude - basePoint.longitude);
                if (temp > baseLngDiff) {
                    baseLngDiff = temp;
                }
            }
        }
        // Both corners go to the builder, which widens its box to hold them, so the result spans
        // basePoint plus and minus each largest offset; base (30, 120) with a point at (30.2,
        // 119.9) gives latitudes 29.8 to 30.2 and longitudes 119.9 to 120.1.
        LatLng northeast = new LatLng(basePoint.latitude + baseLatDiff,
                basePoint.longitude - baseLngDiff, true);
        LatLng southwest = new LatLng(basePoint.latitude - baseLatDiff,
                basePoint.longitude + baseLngDiff, true);
        return new LatLngBounds.Builder().include(northeast).include(southwest)
                .build();
    }

    /**
     * resultLatLon is read and then updated in place, with x holding latitude and y holding
     * longitude.
     */
    public static boolean isMoveCamera(AMap map, PointD resultLatLon,
                                       LatLng finalLatLon) {
        Projection projection = map.getProjection();
        Point resultPixel = projection.toScreenLocation(new LatLng(
                resultLatLon.x, resultLatLon.y));
        Point finalPixel = projection.toScreenLocation(finalLatLon);
        boolean ret;
        // The squared pixel distance is compared with PADDING squared, which avoids a square root;
        // an offset of (30, 40) px gives 2500, below 144 squared (20736), so the camera stays.
        if ((resultPixel.x - finalPixel.x) * (resultPixel.x - finalPixel.x)
                + (resultPixel.y - finalPixel.y)
                * (resultPixel.y - finalPixel.y) >= PADDING * PADDING) {
            ret = true;
        } else {
            ret = false;
        }

        if (ret) {
            // The stored position advances only on a move, so small drifts add up against the last
            // moved-to point until together they pass the threshold.
            resultLatLon.x = finalLatLon.latitude;
            resultLatLon.y = finalLatLon.longitude;
        }
        return ret;
    }

    public static com.google.android.gms.maps.model.LatLngBounds getGMapBounds(@NonNull com.google.android.gms.maps.model.LatLng basePoint,
                                             com.google.android.gms.maps.model.LatLng... points) {
        float baseLatDiff = 0;
        float baseLngDiff = 0;
        for (com.google.android.gms.maps.model.LatLng point : points) {
            if (point != null) {
                float temp = (float) Math.abs(point.latitude
                        - basePoint.latitude);
                if (temp > baseLatDiff) {
                    baseLatDiff = temp;
                }
                temp = (float) Math.abs(point.longitude - basePoint.longitude);
                if (temp > baseLngDiff) {
                    baseLngDiff = temp;
                }
            }
        }
        // Same box construction as the AMap version, built from Google LatLng types.
        com.google.android.gms.maps.model.LatLng northeast = new com.google.android.gms.maps.model.LatLng(basePoint.latitude + baseLatDiff,
                basePoint.longitude - baseLngDiff);
        com.google.android.gms.maps.model.LatLng southwest = new com.google.android.gms.maps.model.LatLng(basePoint.latitude - baseLatDiff,
                basePoint.longitude + baseLngDiff);
        return new com.google.android.gms.maps.model.LatLngBounds.Builder().include(northeast).include(southwest)
                .build();
    }

    public static boolean isMoveCamera(com.google.android.gms.maps.GoogleMap map, PointD resultLatLon,
                                       com.google.android.gms.maps.model.LatLng finalLatLon) {
        com.google.android.gms.maps.Projection projection = map.getProjection();
        // Same threshold test and in-place update as the AMap overload.
        Point resultPixel = projection.toScreenLocation(new com.google.android.gms.maps.model.LatLng(
                resultLatLon.x, resultLatLon.y));
        Point finalPixel = projection.toScreenLocation(finalLatLon);
        boolean ret;
        if ((resultPixel.x - finalPixel.x) * (resultPixel.x - finalPixel.x)
                + (resultPixel.y - finalPixel.y)
                * (resultPixel.y - finalPixel.y) >= PADDING * PADDING) {
            ret = true;
        } else {
            ret = false;
        }

        if (ret) {
            resultLatLon.x = finalLatLon.latitude;
            resultLatLon.y = finalLatLon.longitude;
        }
        return ret;
    }

}
