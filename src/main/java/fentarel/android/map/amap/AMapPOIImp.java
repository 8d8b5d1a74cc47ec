/*
 * Lets the user place one point-of-interest marker on an AMap map, move it with map clicks or by
 * dragging, and keeps it in step with the POI held in the WaypointTaskViewModel's LiveData. In
 * edit mode, the first map click creates the marker and a new POI, and later clicks move both. The
 * touch listener drags the marker and writes the final position into the POI on release or cancel.
 * flagPoi holds the POI last loaded or observed; dragging needs it, and onChanged uses it to
 * ignore re-posts of the same object. Clicks, drags and observed POI changes mark the view model
 * as edited, while loadAllPOI resets that flag.
 */
package fentarel.android.map.amap;

import android.arch.lifecycle.Observer;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import fentarel.android.map.R;
import fentarel.android.map.utils.CSConverter;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

/**
 * 兴趣点接口实现类（高德实现类）
 */
public class AMapPOIImp implements Observer<POI>, AMap.OnMapClickListener, IMapPOIFunction {
    AMap map;
    WaypointTaskViewModel waypointTaskViewModel;
    Marker marker;
    MarkerOptions markerOptions = new MarkerOptions();
    int iconWidth;
    int iconHeight;
    /**
     * Pixels between the anchor and the bitmap's bottom edge; it also extends the touch box below
     * the anchor.
     */
    int iconDelta = 9;
    POI flagPoi;

    public AMapPOIImp(AMap map, WaypointTaskViewModel waypointTaskViewModel) {
        this.map = map;
        this.waypointTaskViewModel = waypointTaskViewModel;
        markerOptions.draggable(false);

        //图标设置
        Bitmap bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_waypoint_poi).getBitmap();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        iconWidth = bitmap.getWidth();
        // AMap anchors are fractions of the bitmap, with (0.5, 1) at the bottom centre; with a 45
        // px tall icon the y anchor below is 1 - 9/45 = 0.8, so the map point sits 9 px above the
        // bitmap's bottom edge.
        iconHeight = bitmap.getHeight();
        //设置偏移量
        markerOptions.anchor(0.5f, 1 - iconDelta * 1.0f / iconHeight);
        markerOptions.zIndex(994);
    }

    public void setMap(AMap map) {
        this.map = map;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Only the first click creates the marker and a fresh POI; posting it reaches onChanged
        // while that observer is registered, which stores it as flagPoi.
        if (marker == null) {
            markerOptions.position(latLng);
            marker = map.addMarker(markerOptions);
            POI poi = new POI();
            CSConverter.setLatLng(poi, latLng);
            waypointTaskViewModel.getPoiLiveData().setValue(poi);
        } else {
            // Later clicks change the POI already held by LiveData in place rather than posting a
            // new value, so observers are not told of the move.
            POI poi = waypointTaskViewModel.getPoiLiveData().getValue();
            CSConverter.setLatLng(poi, latLng);
        }
        marker.setPosition(latLng);
        waypointTaskViewModel.setEdited(true);
    }

    @Override
    public void loadAllPOI() {
        // The old marker goes first, so a null POI or one without coordinates leaves the map
        // empty, while flagPoi still takes that value.
        clear();
        POI poi = waypointTaskViewModel.getPoiLiveData().getValue();
        flagPoi = poi;
        if (poi == null) {
            return;
        }
        LatLng latLng = CSConverter.getLatLng(poi);
        if (latLng == null) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(markerOptions);
        }
        marker.setPosition(latLng);
        // Loading resets the edited flag, unlike the click, drag and observer paths, which set it.
        waypointTaskViewModel.setEdited(false);
    }

    @Override
    public void clear() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    @Override
    public void turnOff() {
        // Edit mode ends first, detaching the click listener and the POI observer, before the
        // marker is removed.
        outEditMode();
        clear();
    }

    @Override
    public void turnOn() {

    }

    @Override
    public void inEditMode() {
        if (map != null) {
            map.setOnMapClickListener(this);
        }
        // observeForever has no lifecycle owner, so the observer stays registered until
        // outEditMode removes it.
        waypointTaskViewModel.getPoiLiveData().observeForever(this);
    }

    @Override
    public void outEditMode() {
        if (map != null) {
            map.setOnMapClickListener(null);
        }
        waypointTaskViewModel.getPoiLiveData().removeObserver(this);
    }

    @Override
    public void onChanged(@Nullable POI poi) {
        // Identity check: re-posting the same object does nothing. flagPoi is set here and on
        // loading, so dragging needs a POI observed in edit mode or loaded.
        if (flagPoi == poi) {
            return;
        }
        // A null POI removes the marker so the next map click builds a new POI and marker; a
        // different non-null POI only updates flagPoi and leaves the marker where it is.
        flagPoi = poi;
        if (poi == null) {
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
            Projection projection;
            boolean selected;
            Point touchPoint = new Point();
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With no marker or no known POI the touch is not consumed and is left to the
                // view.
                if (map == null || marker == null || flagPoi == null) {
                    return false;
                }

                // The projection is fetched on the first handled touch and reused for later events
                // of this listener.
                if (projection == null) {
                    projection = map.getProjection();
                }

                float x = motionEvent.getX();
                float y = motionEvent.getY();

                switch (motionEvent.getAction()) {
                    //触摸屏按下
                    case MotionEvent.ACTION_DOWN:
                        Point point = projection.toScreenLocation(marker.getPosition());
                        // Hit box: half the icon width either side of the anchor, from iconHeight
                        // + iconDelta above it to iconDelta below; e.g. anchor (200, 300) with a
                        // 40x50 icon gives x in (180, 220) and y in (241, 309).
                        if (x > point.x - (iconWidth / 2) && x < point.x + (iconWidth / 2) &&
                                y > (point.y - iconHeight - iconDelta) && y < (point.y + iconDelta)) {
                            selected = true;
                            // Only a hit consumes the press; misses fall through to return false.
                            return true;
                        }
                        break;
                    //触摸屏移动
                    case MotionEvent.ACTION_MOVE:
                        if (selected) {
                            touchPoint.set((int) x, (int) y);
                            // While dragging only the marker moves; the POI is written once on
                            // release or cancel.
                            marker.setPosition(projection.fromScreenLocation(touchPoint));
                            return true;
                        }
                        break;
                    //松手
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (selected) {
                            CSConverter.setLatLng(flagPoi, marker.getPosition());
                            waypointTaskViewModel.setEdited(true);
                        }
                        // Cleared on each release or cancel, so the next gesture must hit the
                        // marker again.
                        selected = false;
                        break;
                }
                return false;
            }
        };
    }
}
