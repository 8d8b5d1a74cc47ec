/*
 * Shows an editable circular fence. The CircleOptions and MarkerOptions fields hold the fence's
 * current center, radius, colors and visibility, and each change re-adds the circle or center
 * marker from them and removes the previous one. In edit mode this object is the map's marker-drag
 * listener, so dragging the center marker moves the circle and reports the new center through the
 * callback after converting it back with AMapUtils.getGPSLatLng. Coordinates passed in are GPS and
 * are converted before drawing.
 */
package fentarel.android.map.amap;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import fentarel.android.map.R;
import fentarel.android.map.sdk.CommonCallback;

public class AMapEFenceCircle implements AMap.OnMarkerDragListener{

    private static final int circle_width = 6;

    /**
     * Edit-mode colors; each fill string carries a leading alpha byte in front of the outline hue,
     * so the interior is drawn with that alpha.
     */
    private static final int inedit_outline_color = Color.parseColor("#15B5FF");
    private static final int inedit_inner_color = Color.parseColor("#2615B5FF");

    private static final int outedit_outline_color = Color.parseColor("#00E999");
    private static final int outedit_inner_color = Color.parseColor("#2600E999");

    private AMap map;
    private CircleOptions circleOptions;
    private MarkerOptions markerOptions;
    private Circle circle;
    private Marker center;
    private CommonCallback commonCallback;
    private CoordinateConverter converter;

    AMapEFenceCircle(AMap map, Context context) {
        this.map = map;
        circleOptions = new CircleOptions();
        circleOptions.strokeWidth(circle_width);
        circleOptions.zIndex(994f);

        markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.zIndex(994f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_efence_circle_center));
        markerOptions.anchor(.5f, .5f);

        converter = new CoordinateConverter(context.getApplicationContext());
        converter.from(CoordinateConverter.CoordType.GPS);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // While edit mode is on, drag events for any marker on the map arrive here, and only the
        // fence center is acted on. Only the circle is redrawn, because the map moves the dragged
        // marker itself; the marker options are updated so that a later redrawCenter puts the
        // marker where it was dropped.
        if(marker.equals(center)) {
            circleOptions.center(marker.getPosition());
            markerOptions.position(marker.getPosition());
            redrawCircle();

            if(commonCallback != null) {
                LatLng target = AMapUtils.getGPSLatLng(marker.getPosition());
                commonCallback.onLatLonChange(target.latitude, target.longitude);
            }
        }
    }

    public void setCircleCenter(double latitude, double longitude) {
        // The input is converted from GPS, and then both overlays are redrawn so the marker and
        // the circle stay in step.
        LatLng latLng =  AMapUtils.getConvertedLatLng(converter, latitude, longitude);
        circleOptions.center(latLng);
        markerOptions.position(latLng);
        redrawCircle();
        redrawCenter();
    }

    public void setCircleRadius(float radius) {
        // The radius lives in the options, so it survives center changes and clear().
        circleOptions.radius(radius);
        redrawCircle();
        redrawCenter();
    }

    private void redrawCircle() {
        // The replacement is added before the old overlay is removed, so one is on screen during
        // the swap.
        Circle tmp = map.addCircle(circleOptions);

        if(circle != null)
            circle.remove();
        circle = tmp;
    }

    private void redrawCenter() {
        Marker marker = map.addMarker(markerOptions);

        if(center != null)
            center.remove();
        center = marker;
    }

    public void setCircleCenterChangeCallback(CommonCallback commonCallback) {
        this.commonCallback = commonCallback;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * Removes the overlays and the callback but keeps the options, so the next setCircleCenter or
     * setCircleRadius redraws with the last center, radius and style.
     */
    public void clear() {
        if(circle != null) {
            circle.remove();
            circle = null;
        }
        if(center != null) {
            center.remove();
            center = null;
        }
        commonCallback = null;
    }

    public void outEditMode() {
        // Passing null replaces whatever drag listener the map currently has, not only this one.
        map.setOnMarkerDragListener(null);
        // The marker is hidden in the options as well as on the live marker, so a later
        // redrawCenter also yields a hidden marker.
        markerOptions.visible(false);

        if(center != null)
            center.setVisible(false);

        // solid outline
        circleOptions.setStrokeDottedLineType(-1);
        circleOptions.strokeColor(outedit_outline_color);
        circleOptions.fillColor(outedit_inner_color);
        redrawCircle();
    }

    public void inEditMode() {
        map.setOnMarkerDragListener(this);
        markerOptions.visible(true);

        // Expects a center marker to exist already, from an earlier setCircleCenter or
        // setCircleRadius call.
        center.setVisible(true);

        // dotted outline while editing
        circleOptions.setStrokeDottedLineType(1);
        circleOptions.strokeColor(inedit_outline_color);
        circleOptions.fillColor(inedit_inner_color);
        redrawCircle();
    }
}
