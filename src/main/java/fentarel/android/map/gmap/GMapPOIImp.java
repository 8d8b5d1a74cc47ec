/*
 * Lets the user place and drag a single point of interest on a GoogleMap for a waypoint task, kept
 * in step with the POI LiveData of WaypointTaskViewModel. In edit mode a map click creates and
 * publishes a POI or moves the existing one, and the touch listener from getOnTouchListener lets
 * the user drag the marker, writing the position back on release. The marker holds map coordinates
 * and the POI holds GPS coordinates, converted through GMapUtils in each direction. flagPoi
 * records which POI object the marker shows, so onChanged can tell an in-place edit from a
 * replacement. Changes mark the task as edited.
 */
package fentarel.android.map.gmap;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

import fentarel.android.map.R;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class GMapPOIImp implements Observer<POI>, GoogleMap.OnMapClickListener, IMapPOIFunction {

    GoogleMap map;
    Marker marker;
    POI flagPoi;
    MarkerOptions markerOptions = new MarkerOptions();
    WaypointTaskViewModel waypointTaskViewModel;
    /**
     * iconDelta is a pixel inset from the bottom of the icon, used both for the anchor and for the
     * touch hit box.
     */
    int iconWidth, iconHeight, iconDelta = 9;

    public GMapPOIImp(GoogleMap map, Context context, WaypointTaskViewModel viewModel) {
        this.map = map;
        this.waypointTaskViewModel = viewModel;
        markerOptions.draggable(false);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_waypoint_poi);
        markerOptions.icon(GMapBitmapDescriptorFactory.fromBitmap(bitmap));
        iconWidth = bitmap.getWidth();
        iconHeight = bitmap.getHeight();
        // The anchor sits iconDelta pixels above the icon's bottom edge, given as a fraction of
        // its height. For example, a 60-pixel-high icon gives 1 - 9/60 = 0.85.
        markerOptions.anchor(0.5f, 1 - iconDelta / (iconHeight * 1.0f));
        markerOptions.zIndex(994.0F);
    }

    @Override
    public void turnOn() {
        
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void onMapClick(LatLng clickLatLng) {
        // On the first click a marker and a new POI are created. setValue then reaches onChanged
        // with a different object, which stores it in flagPoi and marks the task edited.
        if (marker == null) {
            markerOptions.position(clickLatLng);
            marker = map.addMarker(markerOptions);
            POI poi = new POI();
            LatLng latLng = GMapUtils.getGPSLatLng(clickLatLng);
            poi.setLat(latLng.latitude);
            poi.setLon(latLng.longitude);
            waypointTaskViewModel.getPoiLiveData().setValue(poi);
        } else {
            // Later clicks change the published POI in place without setValue, so LiveData
            // observers are not notified.
            POI poi = waypointTaskViewModel.getPoiLiveData().getValue();
            LatLng latLng = GMapUtils.getGPSLatLng(clickLatLng);
            poi.setLat(latLng.latitude);
            poi.setLon(latLng.longitude);
        }
        marker.setPosition(clickLatLng);
        waypointTaskViewModel.setEdited(true);
    }

    @Override
    public void loadAllPOI() {
        clear();
        POI poi = waypointTaskViewModel.getPoiLiveData().getValue();
        // flagPoi is set before edit mode observes the LiveData, so delivering this same object
        // later to onChanged is treated as no change.
        flagPoi = poi;
        if (poi == null) return;
        LatLng latLng = GMapUtils.getConvertedLatLng(poi.getMapLatitude(), poi.getMapLongitude());
        if (latLng == null) return;
        if (marker == null) {
            markerOptions.position(latLng);
            marker = map.addMarker(markerOptions);
        } else {
            marker.setPosition(latLng);
        }
        // Loading stored data resets the edited flag, unlike user actions, which set it.
        waypointTaskViewModel.setEdited(false);

    }

    @Override
    public void clear() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    /**
     * release data and view
     */
    @Override
    public void turnOff() {
        // Listeners are detached before the marker is removed.
        outEditMode();
        clear();
    }

    /**
     * enter edit mode
     */
    @Override
    public void inEditMode() {
        if (map != null) {
            map.setOnMapClickListener(this);
        }
        // observeForever delivers the current value at once. When that value is the POI already
        // loaded, onChanged returns early, so entering edit mode alone does not mark the task
        // edited.
        waypointTaskViewModel.getPoiLiveData().observeForever(this);
    }

    /**
     * exit edit mode
     */
    @Override
    public void outEditMode() {
        if (map != null) {
            map.setOnMapClickListener(null);
        }
        waypointTaskViewModel.getPoiLiveData().removeObserver(this);
    }

    @Override
    public void onChanged(@Nullable POI poi) {
        // The comparison is by identity. Coordinate edits made in place by clicks or drags never
        // get past it, while a different POI object does.
        if (flagPoi == poi) {
            // just data changed
            return;
        }
        // a new poi created
        flagPoi = poi;

        // remove old poi and set null
        if (poi == null) {
            // For a non-null replacement, the current marker is left as it is.
            if (marker != null) {
                marker.remove();
            }
            marker = null;
        }

        waypointTaskViewModel.setEdited(true);
    }

    @Override
    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {

            Point touchPoint = new Point();
            boolean selected;
            Projection projection;
            long lastTouchTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (map == null || marker == null || flagPoi == null) {
                    return false;
                }
                // The projection is refreshed when none is cached or more than 100 ms have passed
                // since the previous event, so a continuous drag reuses one projection.
                if (projection == null || System.currentTimeMillis() - lastTouchTime > 100L) {
                    projection = map.getProjection();
                }
                lastTouchTime = System.currentTimeMillis();

                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Point markerPoint = projection.toScreenLocation(marker.getPosition());
                        // The hit box spans the icon width centered on the marker's x, and
                        // vertically runs from iconHeight + iconDelta above the anchor point to
                        // iconDelta below it. For example, a 40x60 icon at (200,300) accepts x in
                        // (180,220) and y in (231,309).
                        if (x > markerPoint.x - iconWidth / 2 && x < markerPoint.x + iconWidth / 2 && y > markerPoint.y - iconHeight - iconDelta && y < markerPoint.y + iconDelta) {
                            selected = true;
                            // Returning true consumes the gesture, so the map does not pan while
                            // the marker is being dragged.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (selected) {
                            touchPoint.set((int) x, (int) y);
                            // The marker follows the finger, and the POI is written only when the
                            // touch ends.
                            marker.setPosition(projection.fromScreenLocation(touchPoint));
                            return true;
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (selected) {
                            // The dragged map position is converted back to GPS and written onto
                            // flagPoi, the object the marker represents.
                            LatLng latLng = GMapUtils.getGPSLatLng(marker.getPosition());
                            flagPoi.setLat(latLng.latitude);
                            flagPoi.setLon(latLng.longitude);
                            waypointTaskViewModel.setEdited(true);
                        }
                        selected = false;
                        break;
                }

                // Events that are not part of a marker drag return false and pass on to the map.
                return false;
            }
        };
    }
}
