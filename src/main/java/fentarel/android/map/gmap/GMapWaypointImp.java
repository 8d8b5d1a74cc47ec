/*
 * Draws a waypoint route on a GoogleMap and keeps it in step with a WaypointTaskViewModel. Each
 * waypoint gets one marker in markerList and its map position in latLngList at the same index, and
 * a single polyline joins them and is rebuilt after each change. Waypoints come from
 * loadAllWaypoint, from map taps in edit mode or from addWaypoint, and each one's LiveData is
 * observed so its icon is redrawn when it changes. Between inEditMode and outEditMode the
 * current-index LiveData drives selection and removal, with lastMarkerIndex naming the marker
 * drawn selected. A touch listener lets the user pick a marker and drag it, and writes the new
 * position back as GPS coordinates.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;
import fentarel.android.map.utils.MapUtils;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointIndexIconCreator;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class GMapWaypointImp implements Observer<Integer>, GoogleMap.OnMapClickListener, IMapWaypointFunction {
  WaypointIndexIconCreator indexIconCreator;
  GoogleMap map;
  Context context;
  /**
   * markerList, latLngList and the view model's waypoint list are kept index-aligned; adds,
   * removals and drags update them together, and icons and observers find a waypoint by that
   * shared index.
   */
  List<Marker> markerList = new ArrayList<>();
  List<LatLng> latLngList = new ArrayList<>();
  /**
   * One MarkerOptions is reused for every marker; only position and icon are reset before each
   * addMarker, so the anchor, z-index and draggable flag set in the constructor apply to all
   * markers.
   */
  MarkerOptions markerOptions = new MarkerOptions();
  /**
   * Built by a field initializer before the constructor body runs; this single instance is added
   * to every waypoint's LiveData and removed again in clear.
   */
  Observer<Waypoint> waypointObserver = getWaypointObserver();
  Polyline polyline;
  /**
   * -1 means nothing is selected; selectedMarker ignores out-of-range indexes, so passing -1 to it
   * has no effect.
   */
  int lastMarkerIndex = -1;

  int iconWidth, iconHeight;
  int padding;
  /**
   * Pixels between the icon's bottom edge and its tip, used by the anchor and the touch hit test;
   * a 60-pixel-high icon gives an anchor y of 1 - 9/60 = 0.85.
   */
  int iconDelta = 9;
  WaypointTaskViewModel waypointTaskViewModel;

  public GMapWaypointImp(GoogleMap map, Context context, WaypointTaskViewModel waypointTaskViewModel) {
    this.context = context;
    this.map = map;
    this.waypointTaskViewModel = waypointTaskViewModel;

    Bitmap selectedTodoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_waypoint_selected_hint);
    Bitmap selectedBGIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_waypoint_selected_bg);
    Bitmap unSelectedTodoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_waypoint_unselected_hint);
    Bitmap unSelectedBGIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_waypoint_unselected_bg);
    // Camera padding for a multi-point route is two icon heights, e.g. 80 pixels for a 40-pixel
    // icon.
    padding = unSelectedTodoIcon.getHeight() * 2;
    iconWidth = unSelectedTodoIcon.getWidth();
    iconHeight = unSelectedTodoIcon.getHeight();
    indexIconCreator = new WaypointIndexIconCreator(selectedTodoIcon, selectedBGIcon, unSelectedTodoIcon, unSelectedBGIcon);
    // Markers are moved by the touch listener below, not by the map's own marker dragging.
    markerOptions.draggable(false);
    // anchor the icon so that its tip, iconDelta pixels above the bottom edge, sits on the position
    markerOptions.anchor(0.5f, 1.0f - (iconDelta * 1.0f) / (iconHeight));
    markerOptions.zIndex(994);
  }

  public void setMap(GoogleMap map) {
    this.map = map;
  }

  @Override
  public void onMapClick(LatLng latLng) {
    // false means the tapped point is in map coordinates and is converted to GPS before it is
    // stored in the waypoint.
    addWaypointMarker(latLng, false);
  }

  @Override
  public void loadAllWaypoint() {
    // Clearing first removes old markers, the line and observers, so reloading never duplicates
    // them.
    clear();
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    List<Waypoint> waypoints = waypointTaskViewModel.getWaypointList();
    int size = waypoints.size();
    for (int i = 0; i < size; i++) {
      Waypoint point = waypoints.get(i);
      LatLng latlng = GMapUtils.getConvertedLatLng(point.getMapLatitude(), point.getMapLongitude());
      boundsBuilder.include(latlng);
      markerOptions.position(latlng);
      // Every loaded marker starts unselected; the last one is selected after the loop.
      markerOptions.icon(GMapBitmapDescriptorFactory.fromBitmap(this.indexIconCreator.getUnselectedBitmap(i, point.getHeight())));
      markerList.add(map.addMarker(markerOptions));
      point.getWaypointLiveData().observeForever(waypointObserver);
      latLngList.add(latlng);
      // calcToLastDistance reads the previous waypoint from the view model's list; for i = 0 it
      // gets -1 and returns without setting a distance.
      calcToLastDistance(i - 1, point);
    }
    refreshWaypointLine();
    waypointTaskViewModel.getSumNumLiveData().setValue(size);
    // Selection goes to the last waypoint; with an empty list this is -1 and selectedMarker does
    // nothing.
    waypointTaskViewModel.getCurWaypointIndex().setValue(size - 1);
    lastMarkerIndex = size - 1;
    selectedMarker(lastMarkerIndex, true);
    // Loading an existing route does not count as an edit.
    waypointTaskViewModel.setEdited(false);
    try {
      // For a single point the bounds' northeast corner is that point, so the camera zooms to 17
      // on it. Exceptions, such as build() on a builder with no points, are printed and leave the
      // camera as it was.
      if (size == 1) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().northeast, 17));
      } else {
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
      }
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }

  private boolean isMaxWaypointNum() {
    // Routes are capped at 100 markers; addWaypointMarker warns and adds nothing beyond that.
    return markerList.size() >= 100;
  }

  @Override
  public void centerWaypoint(int index) {
    // Reselects the marker if needed and pans to it at the current zoom; a missing map or an
    // out-of-range index is ignored.
    if (map == null) {
      return;
    }
    if (index >= latLngList.size() || index < 0) {
      return;
    }
    if (index != lastMarkerIndex) {
      if (lastMarkerIndex > -1 && lastMarkerIndex < markerList.size()) {
        selectedMarker(lastMarkerIndex, false);
      }
      selectedMarker(index, true);
      lastMarkerIndex = index;
    }

    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngList.get(index), map.getCameraPosition().zoom));
  }

  @Override
  public void addWaypoint(Waypoint waypoint) {
    // The GPS position is shifted to map coordinates for the marker, as loadAllWaypoint does, and
    // stored back as GPS.
    Waypoint w = addWaypointMarker(GMapUtils.getConvertedLatLng(waypoint.getMapLatitude(), waypoint.getMapLongitude()), false);
    // Only the position is taken from the passed waypoint; a new Waypoint is created. Its height
    // is copied unless the view model uses one shared height, and nothing is done when the cap
    // returned null.
    if (w != null && !waypointTaskViewModel.isUseSameHeight()) {
      w.setHeight(waypoint.getHeight());
    }
  }

  /**
   * Sets the waypoint's distance to the one at index, from their stored coordinates. A negative
   * index (first waypoint) is a no-op, and the list has to already hold the waypoint at index.
   */
  private void calcToLastDistance(int index, Waypoint waypoint) {
    if (index < 0) {
      return;
    }
    Waypoint lastPoint = waypointTaskViewModel.getWaypointList().get(index);
    waypoint.setDisToLast(MapUtils.calculateLineDistance(lastPoint.getMapLatitude(), lastPoint.getMapLongitude(), waypoint.getMapLatitude(), waypoint.getMapLongitude()));
  }

  private void refreshWaypointLine() {
    // The new polyline is added before the old one is removed, and it is drawn from latLngList,
    // i.e. map coordinates.
    Polyline line = map.addPolyline(getPolylineOptions(latLngList));
    if (polyline != null) {
      polyline.remove();
    }
    polyline = line;
  }

  private PolylineOptions getPolylineOptions(List<LatLng> latLngs) {
    PolylineOptions options = new PolylineOptions();
    options.addAll(latLngs);
    options.width(6.0f);
    options.color(Constant.WAYPOINT_LINE_COLOR_NORMAL);
    options.zIndex(994);
    return options;
  }

  /**
   * The marker and latLngList keep the given point; the waypoint stores it as given only when
   * isMapLatLng is true, otherwise after getGPSLatLng.
   */
  private Waypoint addWaypointMarker(LatLng latLng, boolean isMapLatLng) {
    if (isMaxWaypointNum()) {
      WaypointCommandAdapter.getIWaypointCommand().warningText(0, context.getString(R.string.drone_waypoint_max_waypoint_tip));
      return null;
    }
    // The previously selected marker is drawn unselected; the new one is drawn selected.
    selectedMarker(lastMarkerIndex, false);
    int index = markerList.size();
    Waypoint waypoint = new Waypoint(waypointTaskViewModel.isUseSameHeight());
    waypoint.setIndex(index);
    markerOptions.position(latLng);
    markerOptions.icon(GMapBitmapDescriptorFactory.fromBitmap(this.indexIconCreator.getSelectedBitmap(index, waypoint.getHeight())));

    markerList.add(map.addMarker(markerOptions));
    waypoint.getWaypointLiveData().observeForever(waypointObserver);
    latLngList.add(latLng);

    if (!isMapLatLng) {
      latLng = GMapUtils.getGPSLatLng(latLng);
    }
    waypoint.setLat(latLng.latitude);
    waypoint.setLon(latLng.longitude);
    // The distance is computed before the waypoint joins the list, so index - 1 is the previous
    // last waypoint.
    calcToLastDistance(index - 1, waypoint);

    waypointTaskViewModel.getWaypointList().add(waypoint);
    // If this object is observing the current index, setting these values calls onChanged here,
    // before lastMarkerIndex is updated below.
    waypointTaskViewModel.getSumNumLiveData().setValue(index + 1);
    waypointTaskViewModel.getCurWaypointIndex().setValue(index);

    refreshWaypointLine();
    lastMarkerIndex = index;
    waypointTaskViewModel.setEdited(true);

    return waypoint;
  }

  /**
   * Out-of-range indexes are ignored; selecting also publishes the index to the view model's
   * current-index LiveData.
   */
  private void selectedMarker(int index, boolean isSelected) {
    if (index < 0 || index > markerList.size() - 1) {
      return;
    }
    if (isSelected) {
      waypointTaskViewModel.getCurWaypointIndex().setValue(index);
    }
    Marker selectedMarker = markerList.get(index);
    Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(index);
    selectedMarker.setIcon(GMapBitmapDescriptorFactory.fromBitmap(isSelected ? indexIconCreator.getSelectedBitmap(index, waypoint.getHeight()) : indexIconCreator.getUnselectedBitmap(index, waypoint.getHeight())));
  }

  @Override
  public void onChanged(@Nullable Integer curIndex) {
    if (curIndex == null) {
      return;
    }
    Integer size = waypointTaskViewModel.getSumNumLiveData().getValue();
    if (size != null && markerList.size() != size) {//删除航点
      if (lastMarkerIndex > -1 && lastMarkerIndex < markerList.size()) {
        markerList.remove(lastMarkerIndex).remove();
        latLngList.remove(lastMarkerIndex);
      }
      refreshWaypointLine();

      // The view model's list is read at the new positions, so it has to have the waypoint removed
      // already. E.g. with five markers and lastMarkerIndex 2, sum 4 and current 2 remove marker 2
      // and show the former third as selected at index 2.
      if (curIndex > -1 && curIndex < markerList.size()) {
        Marker selectedMarker = markerList.get(curIndex);
        Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(curIndex);
        waypoint.setIndex(curIndex);
        selectedMarker.setIcon(GMapBitmapDescriptorFactory.fromBitmap(this.indexIconCreator.getSelectedBitmap(curIndex, waypoint.getHeight())));
      }
      lastMarkerIndex = curIndex;

      // setIndex keeps each waypoint's index equal to its marker position, which the waypoint
      // observer relies on.
      for (int i = curIndex + 1; i < markerList.size(); i++) {
        Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(i);
        waypoint.setIndex(i);
        markerList.get(i).setIcon(GMapBitmapDescriptorFactory.fromBitmap(indexIconCreator.getUnselectedBitmap(i, waypoint.getHeight())));
      }

      waypointTaskViewModel.setEdited(true);
    } else if (curIndex > -1 && curIndex != lastMarkerIndex) {
      selectedMarker(lastMarkerIndex, false);
      selectedMarker(curIndex, true);
      lastMarkerIndex = curIndex;
    }
  }

  @Override
  public void clear() {
    lastMarkerIndex = -1;
    // Observers are removed from the waypoints still in the view model's list; that list itself is
    // left unchanged.
    for (Waypoint w : waypointTaskViewModel.getWaypointList()) {
      w.getWaypointLiveData().removeObserver(waypointObserver);
    }
    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }
    for (Marker marker : markerList) {
      marker.remove();
    }
    markerList.clear();
    latLngList.clear();
  }

  @Override
  public void turnOff() {
    lastMarkerIndex = -1;
    // Edit mode is left first, so no tap or index change reaches this object while markers are
    // removed.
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
    waypointTaskViewModel.getCurWaypointIndex().observeForever(this);
  }

  @Override
  public void outEditMode() {
    if (map != null) {
      // The cast picks the overload that takes a GoogleMap.OnMapClickListener listener.
      map.setOnMapClickListener(null);
    }
    waypointTaskViewModel.getCurWaypointIndex().removeObserver(this);
  }

  @Override
  public View.OnTouchListener getOnTouchListener() {
    // Each call returns a new listener with its own drag state; it hit-tests markers itself
    // because they are not draggable.
    return new View.OnTouchListener() {
      Projection projection;
      Point touchPoint = new Point();
      Marker selectedMarker;
      boolean selected;
      long lastDownTime = 0;
      long lastTouchTime = 0;

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (null == map || markerList.isEmpty()) {
          return false;
        }
        // The projection is reused for touches less than 100 ms apart and fetched again after a
        // longer pause.
        if (projection == null || System.currentTimeMillis() - lastTouchTime > 100) {
          projection = map.getProjection();
        }
        lastTouchTime = System.currentTimeMillis();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            lastDownTime = System.currentTimeMillis();
            // hit test against each marker icon's screen bounds
            for (final Marker marker : markerList) {
              Point markerPoint = projection.toScreenLocation(marker.getPosition());
              // E.g. an icon 40 wide and 60 high with its marker at (200, 300) is hit for x in
              // (180, 220) and y in (231, 329).
              if (x > markerPoint.x - iconWidth / 2 && x < markerPoint.x + iconWidth / 2
                      && y > markerPoint.y - iconHeight - iconDelta && y < markerPoint.y + iconWidth / 2 + iconDelta) {
                selectedMarker = marker;
                int index = markerList.indexOf(selectedMarker);
                if (index > -1 && index != lastMarkerIndex) {
                  selectedMarker(lastMarkerIndex, false);
                  selectedMarker(index, true);
                  lastMarkerIndex = index;
                }
                selected = true;
                // Returning true keeps the view's own touch handling from receiving this down
                // event.
                return true;
              }
            }
            break;
          case MotionEvent.ACTION_MOVE:
            // Moves within 100 ms of the down are ignored, so a short tap does not shift the
            // marker.
            if ((System.currentTimeMillis() - lastDownTime > 100) && selected) {
              touchPoint.set((int) x, (int) (y));
              selectedMarker.setPosition(projection.fromScreenLocation(touchPoint));
              int index = markerList.indexOf(selectedMarker);
              if (index > -1) {
                // latLngList gets the new map position, while the waypoint stores it converted to
                // GPS.
                latLngList.remove(index);
                latLngList.add(index, selectedMarker.getPosition());
                Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(index);
                LatLng latLng = GMapUtils.getGPSLatLng(selectedMarker.getPosition());
                waypoint.setLat(latLng.latitude);
                waypoint.setLon(latLng.longitude);
                refreshWaypointLine();
                // Both distances that involve the moved waypoint are updated: its own and the next
                // waypoint's.
                calcToLastDistance(index - 1, waypoint);
                if (index + 1 < markerList.size()) {
                  calcToLastDistance(index, waypointTaskViewModel.getWaypointList().get(index + 1));
                }
                // The count is unchanged; setting it again notifies observers of the sum LiveData.
                waypointTaskViewModel.getSumNumLiveData().setValue(markerList.size());
              }
              return true;
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // Any touch that began on a marker marks the task edited, even without movement.
            if (selected) {
              waypointTaskViewModel.setEdited(true);
            }
            selected = false;
            selectedMarker = null;
            break;
        }
        return false;
      }
    };
  }

  /**
   * Redraws the changed waypoint's icon at its index, selected only if that index is
   * lastMarkerIndex.
   */
  private Observer<Waypoint> getWaypointObserver() {
    return new Observer<Waypoint>() {
      @Override
      public void onChanged(@Nullable Waypoint value) {
        if (value == null) {
          return;
        }
        Marker marker = markerList.get(value.getIndex());
        marker.setIcon(GMapBitmapDescriptorFactory.fromBitmap(lastMarkerIndex == value.getIndex() ? indexIconCreator.getSelectedBitmap(value.getIndex(), value.getHeight()) : indexIconCreator.getUnselectedBitmap(value.getIndex(), value.getHeight())));
      }
    };
  }
}
