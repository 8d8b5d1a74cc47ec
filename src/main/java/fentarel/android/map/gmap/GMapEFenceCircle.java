/*
 * Draws an editable circular fence on a GoogleMap. A CircleOptions and a MarkerOptions hold the
 * current center, radius and style, and the map objects are rebuilt from them on every change.
 * setCircleCenter and setCircleRadius update the options and redraw both the circle and its center
 * marker. inEditMode registers this object as the drag listener, so dragging the center marker
 * moves the circle and reports the new position, converted to GPS coordinates, through the
 * callback. outEditMode hides the marker and gives the circle a solid outline in the non-edit
 * colors.
 */
package fentarel.android.map.gmap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.R;
import fentarel.android.map.sdk.CommonCallback;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;

public class GMapEFenceCircle implements GoogleMap.OnMarkerDragListener {

    private GoogleMap map;
    private com.google.android.gms.maps.model.Circle circle;
    private Marker center;
    /**
     * These options outlive every redraw, so each rebuilt circle or marker keeps the latest
     * center, radius, colors, pattern and visibility.
     */
    private CircleOptions circleOptions = new CircleOptions();
    private MarkerOptions markerOptions = new MarkerOptions();
    private CommonCallback commonCallback;

    private static final int inedit_outline_color = Color.parseColor("#15B5FF");
    private static final int inedit_inner_color = Color.parseColor("#2615B5FF");
    private static final int outedit_outline_color = Color.parseColor("#00E999");
    private static final int outedit_inner_color = Color.parseColor("#2600E999");
    /**
     * Stroke width in pixels, set once in the constructor for every circle drawn later.
     */
    private static final int circle_width = 6;

    GMapEFenceCircle(GoogleMap map) {
        this.map = map;
        circleOptions.strokeWidth((float) circle_width);
        // Circle and marker share z-index 994, so they stack together relative to other overlays.
        circleOptions.zIndex(994.0F);
        markerOptions.draggable(true);
        markerOptions.zIndex(994.0F);
        markerOptions.icon(GMapBitmapDescriptorFactory
                .fromResource(R.drawable.map_efence_circle_center));
        // The anchor is the middle of the icon, so the image sits centered on the circle center.
        markerOptions.anchor(0.5f, 0.5f);
    }

    //拖拽圆心结束
    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    //开始拖拽圆心
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    //拖拽圆心中
    @Override
    public void onMarkerDrag(Marker marker) {
        // Only the fence's own center marker moves the circle, and drags of any other marker are
        // ignored.
        if (marker.equals(center)) {
            // Both options are updated so that a later redraw after a radius or mode change keeps
            // the dragged position. The marker being dragged is not rebuilt here.
            circleOptions.center(marker.getPosition());
            markerOptions.position(marker.getPosition());
            redrawCircle();
            if (null != commonCallback) {
                // Map coordinates are converted back to GPS before being reported, the reverse of
                // the conversion in setCircleCenter.
                LatLng latLng = GMapUtils.getGPSLatLng(marker.getPosition());
                commonCallback.onLatLonChange(latLng.latitude, latLng.longitude);
            }
        }
    }

    public void setCircleCenter(double latitude, double longitude) {
        // The input is in GPS coordinates and becomes map coordinates only when GMapUtils.offset
        // is set.
        LatLng latLng = GMapUtils.getConvertedLatLng(latitude, longitude);
        circleOptions.center(latLng);
        markerOptions.position(latLng);
        redrawCircle();
        redrawCenter();
    }

    public void setCircleRadius(float radius) {
        circleOptions.radius((double) radius);
        redrawCircle();
        redrawCenter();
    }

    private void redrawCircle() {
        // The new circle is added first and the previous one removed afterwards, so only the
        // latest circle stays on the map.
        com.google.android.gms.maps.model.Circle circle = map.addCircle(circleOptions);

        if (this.circle != null) this.circle.remove();
        this.circle = circle;

    }

    private void redrawCenter() {
        Marker center =
                map.addMarker(markerOptions);

        if (this.center != null) this.center.remove();
        this.center = center;
    }

    public void setCircleCenterChangeCallback(CommonCallback callback) {
        this.commonCallback = callback;
    }

    public void clear() {
        if (this.circle != null) {
            this.circle.remove();
            this.circle = null;
        }

        if (this.center != null) {
            this.center.remove();
            this.center = null;
        }

        // Dropping the callback means it must be set again before the fence is reused, while the
        // options keep their center and radius.
        this.commonCallback = null;
    }

    public void outEditMode() {
        map.setOnMarkerDragListener(null);
        // With the options hidden, center markers rebuilt later by setCircleCenter or
        // setCircleRadius also stay hidden until inEditMode.
        markerOptions.visible(false);
        if (this.center != null) {
            this.center.setVisible(false);
        }
        // A null pattern gives a solid outline.
        circleOptions.strokePattern((List<PatternItem>) null);
        circleOptions.strokeColor(outedit_outline_color);
        circleOptions.fillColor(outedit_inner_color);
        redrawCircle();
    }

    public void inEditMode() {
        map.setOnMarkerDragListener(this);
        // The center marker must already exist here, created by setCircleCenter or
        // setCircleRadius, because it is used without a null check.
        center.setVisible(true);
        markerOptions.visible(true);

        List<PatternItem> patternItems = new ArrayList<>(1);
        // The outline is drawn as 36-pixel dashes separated by 16-pixel gaps while editing.
        patternItems.add(new Dash(36));
        patternItems.add(new Gap(16));
        circleOptions.strokePattern(patternItems);
        circleOptions.strokeColor(inedit_outline_color);
        circleOptions.fillColor(inedit_inner_color);
        redrawCircle();
    }
}
