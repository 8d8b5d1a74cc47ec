/*
 * Draws the waypoints of a WaypointTaskViewModel on an AMap map as numbered markers joined by a
 * polyline, and lets the user add, select and drag them. markerList, latLngList and the view
 * model's waypoint list are kept index-aligned, and lastMarkerIndex names the marker shown as
 * selected, with -1 for none. Map clicks and addWaypoint both go through addWaypointMarker. In
 * edit mode onChanged follows the view model's current-index LiveData: it moves the selection, or
 * drops a marker once the waypoint count no longer matches. The touch listener selects a marker on
 * press and drags it after 100 ms, updating coordinates, line and distances as it moves.
 */
package fentarel.android.map.amap;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.utils.CSConverter;
import fentarel.android.map.utils.MapUtils;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointIndexIconCreator;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

/**
 * 航点任务接口接口实现类（高德实现类）
 */
public class AMapWaypointImp implements Observer<Integer>, AMap.OnMapClickListener, IMapWaypointFunction {

    Context context;
    AMap map;
    WaypointTaskViewModel waypointTaskViewModel;
    Polyline polyline;
    /**
     * Parallel to latLngList and the view model's waypoint list: position i in each refers to the
     * same waypoint.
     */
    List<Marker> markerList = new ArrayList<>();
    List<LatLng> latLngList = new ArrayList<>();
    /**
     * Waypoints whose LiveData carries waypointObserver, kept so clear can unregister it from each
     * of them.
     */
    List<Waypoint> observedWaypoints = new ArrayList<>();
    /**
     * Built once per instance during field initialisation, so the same observer object is both
     * registered and removed.
     */
    Observer<Waypoint> waypointObserver = getWaypointObserver();
    MarkerOptions markerOptions = new MarkerOptions();
    /**
     * Index of the marker drawn with the selected icon; -1 means none.
     */
    int lastMarkerIndex = -1;
    int padding;
    int iconWidth;
    int iconHeight;
    int iconDelta = 9;
    WaypointIndexIconCreator indexIconCreator;

    public AMapWaypointImp(AMap map, Context context, WaypointTaskViewModel waypointTaskViewModel) {
        this.context = context;
        this.map = map;
        this.waypointTaskViewModel = waypointTaskViewModel;

        //图标设置
        Bitmap selectedHintBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_waypoint_selected_hint).getBitmap();
        Bitmap selectedBgBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_waypoint_selected_bg).getBitmap();
        Bitmap unselectedHintBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_waypoint_unselected_hint).getBitmap();
        Bitmap unselectedBgBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_waypoint_unselected_bg).getBitmap();

        //设置显示区域的边距（保证航点都可以适应显示）
        padding = unselectedHintBitmap.getHeight() * 2;

        //获得图标尺寸
        iconWidth = unselectedHintBitmap.getWidth();
        // The unselected hint's size sets both the anchor and the touch hit box; the anchor sits
        // iconDelta px above the bitmap's bottom, e.g. 1 - 9/45 = 0.8 for a 45 px hint.
        iconHeight = unselectedHintBitmap.getHeight();

        indexIconCreator = new WaypointIndexIconCreator(selectedHintBitmap, selectedBgBitmap, unselectedHintBitmap, unselectedBgBitmap);

        markerOptions.draggable(false);
        //设置偏移量并保证点响应区域不变
        markerOptions.anchor(0.5f, 1 - iconDelta * 1.0f / iconHeight);
        markerOptions.zIndex(994);
    }

    public void setMap(AMap map) {
        this.map = map;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Click positions are already map coordinates, so the WGS-84 conversion is skipped.
        addWaypointMarker(latLng, false);
    }

    /**
     * 加载地图上已存在的航点
     */
    @Override
    public void loadAllWaypoint() {
        // Rebuilds all map objects from the view model's list; clear also drops observers
        // registered by an earlier load or add.
        clear();

        int index = 0;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        WaypointTaskViewModel viewModel = waypointTaskViewModel;
        List<Waypoint> waypointList = viewModel.getWaypointList();
        int size = waypointList.size();

        //遍历已有航点
        for (; index < size; index++) {
            Waypoint waypoint = waypointList.get(index);
            //获得航点的地图坐标
            LatLng latLng = CSConverter.getLatLng(waypoint);
            //用所有航点的点放入集合
            b.include(latLng);
            //选择航点对应图标
            markerOptions.position(latLng);
            // Loaded markers start unselected; only the last one is switched to the selected icon
            // after the loop.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(indexIconCreator.getUnselectedBitmap(index, waypoint.getHeight())));
            markerList.add(map.addMarker(markerOptions));
            waypoint.getWaypointLiveData().observeForever(waypointObserver);
            observedWaypoints.add(waypoint);
            latLngList.add(latLng);
            // Runs after each append, reading the predecessor from the view model list; index 0
            // has none and is skipped.
            calcToLastDistance(index - 1, waypoint);
        }
        refreshWaypointLine();
        // The count is set before the current index so that onChanged, if observing, finds
        // markerList.size() equal to it and treats the index change as a selection, not a
        // deletion.
        viewModel.getSumNumLiveData().setValue(size);
        viewModel.getCurWaypointIndex().setValue(size - 1);
        //加载后当前航点
        lastMarkerIndex = size - 1;
        //更新选中航点或新增航点图标
        selectedMarker(lastMarkerIndex, true);
        waypointTaskViewModel.setEdited(false);

        // One waypoint: a one-point bounds has that point as its northeast corner, so the camera
        // zooms to level 17 there. Several: the bounds are fitted with padding. An empty list
        // leaves the camera alone.
        if (size == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(b.build().northeast, 17));
        } else if (size > 1) {
            LatLngBounds bounds = b.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    private boolean isMaxWaypointNum() {
        // Caps the task at 100 markers; with 100 already on the map, addWaypointMarker warns and
        // adds nothing.
        if (markerList.size() >= 100) {
            return true;
        }
        return false;
    }

    /**
     * 选中指定航点并将其居中显示
     */
    @Override
    public void centerWaypoint(int index) {
        // Out-of-range indexes, including -1, are ignored; otherwise the camera pans to the
        // waypoint while keeping the current zoom.
        if (map == null || index >= latLngList.size() || index < 0) {
            return;
        }

        if (index != lastMarkerIndex) {
            //上一个航点选中取消
            if (lastMarkerIndex > -1 && lastMarkerIndex < markerList.size()) {
                selectedMarker(lastMarkerIndex, false);
            }
            //航点选择操作
            selectedMarker(index, true);
            lastMarkerIndex = index;
        }
        //当前航点居中
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngList.get(index), map.getCameraPosition().zoom));
    }

    /**
     * 添加新航点
     *
     * @param waypoint 航点对象
     */
    @Override
    public void addWaypoint(Waypoint waypoint) {
        // The waypoint's map latitude and longitude are passed as WGS-84 and converted to GCJ-02.
        // The height is copied only when waypoints don't share one; a null result means the
        // 100-waypoint cap was hit.
        Waypoint wp = addWaypointMarker(new LatLng(waypoint.getMapLatitude(), waypoint.getMapLongitude(), false), true);
        if (wp != null && !waypointTaskViewModel.isUseSameHeight()) {
            wp.setHeight(waypoint.getHeight());
        }
    }

    private void calcToLastDistance(int lastIndex, Waypoint waypoint) {
        // With no predecessor, the waypoint's distance is left as it is.
        if (lastIndex < 0) {
            return;
        }

        // Reads the predecessor from the view model list, so that list must already hold it at
        // lastIndex.
        Waypoint lastPoint = waypointTaskViewModel.getWaypointList().get(lastIndex);

        waypoint.setDisToLast(MapUtils.calculateLineDistance(
                lastPoint.getMapLatitude(),
                lastPoint.getMapLongitude(),
                waypoint.getMapLatitude(),
                waypoint.getMapLongitude()));
    }

    /**
     * 绘制航点连线
     */
    private void refreshWaypointLine() {
        // The whole line is rebuilt from latLngList each time, and the new polyline is added
        // before the old one is removed.
        Polyline newPolyline = map.addPolyline(getPolylineOptions(latLngList));
        if (polyline != null) {
            polyline.remove();
        }
        polyline = newPolyline;
    }

    private PolylineOptions getPolylineOptions(List<LatLng> points) {
        PolylineOptions options = new PolylineOptions();
        options.setPoints(points);

        options.width(6);
        options.color(Constant.WAYPOINT_LINE_COLOR_NORMAL);
        options.zIndex(994);

        return options;
    }

    /**
     * 标记点选中状态切换
     *
     * @param index      标记点下标
     * @param isSelected 是否选中
     */
    private void selectedMarker(int index, boolean isSelected) {
        // Indexes outside markerList, such as -1 when nothing is selected, are ignored.
        if (index < 0 || index > markerList.size() - 1) {
            return;
        }

        //保持地图与航点的信息同步
        if (isSelected) {
            // In edit mode this setValue also reaches onChanged, keeping the view model's current
            // index equal to the map selection.
            waypointTaskViewModel.getCurWaypointIndex().setValue(index);
        }

        Marker marker = markerList.get(index);
        List<Waypoint> list = waypointTaskViewModel.getWaypointList();
        Waypoint waypoint = list.get(index);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(isSelected ? indexIconCreator.getSelectedBitmap(index, waypoint.getHeight()) : indexIconCreator.getUnselectedBitmap(index, waypoint.getHeight())));
    }

    /**
     * 添加航点标识
     */
    private Waypoint addWaypointMarker(LatLng latLng, boolean isWGS84) {
        if (isMaxWaypointNum()) {
            WaypointCommandAdapter.getIWaypointCommand()
                    .warningText(0, context.getString(R.string.drone_waypoint_max_waypoint_tip));
            return null;
        }

        if (isWGS84) {
            latLng = wgs84ToGcj02(latLng);
        }
        //原先选中航点恢复原先样子
        selectedMarker(lastMarkerIndex, false);
        //根据航点标识下标来（从标识列表大小得到）
        int index = markerList.size();

        //新建航点
        Waypoint waypoint = new Waypoint(waypointTaskViewModel.isUseSameHeight());
        // The new index is the marker count taken just above: with 3 markers the new waypoint gets
        // index 3 and the count becomes 4.
        waypoint.setIndex(index);

        markerOptions.position(latLng);
        // A new marker is drawn selected right away, since it becomes the current waypoint.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(indexIconCreator.getSelectedBitmap(index,
                waypoint.getHeight())));
        markerList.add(map.addMarker(markerOptions));
        waypoint.getWaypointLiveData().observeForever(waypointObserver);
        observedWaypoints.add(waypoint);
        latLngList.add(latLng);

        //设置航点经纬度
        CSConverter.setLatLng(waypoint, latLng);
        // Coordinates are set first because the distance reads the new waypoint's map latitude and
        // longitude.
        calcToLastDistance(index - 1, waypoint);
        waypointTaskViewModel.getWaypointList().add(waypoint);


        //改变航点数量
        waypointTaskViewModel.getSumNumLiveData().setValue(index + 1);
        // The count was raised just before, so when onChanged runs for this index
        // markerList.size() already equals it and no marker is removed.
        waypointTaskViewModel.getCurWaypointIndex().setValue(index);

        //绘制航点连线
        refreshWaypointLine();
        //替换当前航点
        lastMarkerIndex = index;
        waypointTaskViewModel.setEdited(true);

        return waypoint;
    }

    private LatLng wgs84ToGcj02(LatLng latLng) {
        CSConverter.LatLng to = CSConverter.wgs84ToGcj02(latLng.latitude, latLng.longitude);
        return new LatLng(to.latitude, to.longitude, false);
    }

    /**
     * 1.删除航点触发航点数量改变和航点选中改变
     * 2.加载航点触发航点数量改变和航点选中改变
     * 以上因素导致航点ID需要重新生成，并更新UI
     */
    @Override
    public void onChanged(@Nullable Integer integer) {
        // Runs for each change of the current index while in edit mode; a null value is ignored.
        if (integer == null) {
            return;
        }

        Integer curWaypointIndex = integer;

        Integer sumWaypointNum = waypointTaskViewModel.getSumNumLiveData().getValue();
        // If the marker count matches the view model count, or no count is set, only the selection
        // moves. A negative index, or one that is already selected, needs no work.
        if (sumWaypointNum == null || markerList.size() == sumWaypointNum) {
            if (curWaypointIndex <= -1 || curWaypointIndex == lastMarkerIndex) {
                return;
            }
            //置空上一个标记点选中状态
            selectedMarker(lastMarkerIndex, false);
            //更新选中标记点
            selectedMarker(curWaypointIndex, true);
            lastMarkerIndex = curWaypointIndex;
            return;
        }

        //移除上次标记
        if (lastMarkerIndex > -1 && lastMarkerIndex < markerList.size()) {
            // A count mismatch is read as deletion of the selected waypoint, so its marker and
            // position are dropped at lastMarkerIndex; the view model list is then read with
            // marker indexes, so it must already lack the same entry.
            markerList.remove(lastMarkerIndex).remove();

            latLngList.remove(lastMarkerIndex);
        }
        //重新绘制航点连线
        refreshWaypointLine();

        //生成新的当前锁定航点
        if (curWaypointIndex > -1 && curWaypointIndex < markerList.size()) {
            // Example: 5 markers, index 2 selected and deleted, new index 2: marker 2 is removed,
            // the old marker 3 (now 2) gets the selected icon numbered 2, and the loop renumbers
            // the old marker 4 to 3.
            Marker marker = markerList.get(curWaypointIndex);
            List<Waypoint> list = waypointTaskViewModel.getWaypointList();
            Waypoint waypoint = list.get(curWaypointIndex);
            waypoint.setIndex(curWaypointIndex);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(indexIconCreator.getSelectedBitmap(curWaypointIndex, waypoint.getHeight())));
        }
        lastMarkerIndex = curWaypointIndex;

        // Only waypoints after the new current one are renumbered; earlier ones keep their indexes
        // and icons.
        for (int index = curWaypointIndex + 1; index < markerList.size(); index++) {
            List<Waypoint> list = waypointTaskViewModel.getWaypointList();
            Waypoint waypoint = list.get(index);
            waypoint.setIndex(index);
            markerList.get(index).setIcon(BitmapDescriptorFactory.fromBitmap(indexIconCreator.getUnselectedBitmap(index, waypoint.getHeight())));
        }
        waypointTaskViewModel.setEdited(true);
    }

    /**
     * 清除地图航点
     */
    @Override
    public void clear() {
        // Removes map objects and observers only; the view model's waypoint list is left intact,
        // so loadAllWaypoint can redraw it.
        lastMarkerIndex = -1;
        //移除所有标记
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markerList) {
            marker.remove();
        }
        // Pairs with observeForever in loadAllWaypoint and addWaypointMarker, which have no
        // lifecycle to end them.
        for (Waypoint observed : observedWaypoints) {
            observed.getWaypointLiveData().removeObserver(waypointObserver);
        }
        observedWaypoints.clear();
        markerList.clear();
        latLngList.clear();
    }

    @Override
    public void turnOn() {

    }

    @Override
    public void turnOff() {
        lastMarkerIndex = -1;
        outEditMode();
        clear();
    }

    @Override
    public void inEditMode() {
        if (map != null) {
            map.setOnMapClickListener(this);
        }
        // observeForever delivers an already set current index at once, so entering edit mode can
        // run onChanged immediately.
        waypointTaskViewModel.getCurWaypointIndex().observeForever(this);
    }

    @Override
    public void outEditMode() {
        if (map != null) {
            map.setOnMapClickListener(null);
        }
        waypointTaskViewModel.getCurWaypointIndex().removeObserver(this);
    }

    @Override
    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {

            //按下时间，移动时据此判断是否开始拖动
            long lastDownTime;
            boolean selected;
            Marker selectedMarker;
            Projection projection;
            Point touchPoint = new Point();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With no markers there is nothing to hit, so the touch is left to the view.
                if (map == null || markerList.isEmpty()) {
                    return false;
                }

                if (projection == null) {
                    projection = map.getProjection();
                }

                float x = motionEvent.getX();
                float y = motionEvent.getY();
                switch (motionEvent.getAction()) {
                    //触摸屏按下
                    case MotionEvent.ACTION_DOWN:
                        //触摸按下的时候
                        lastDownTime = System.currentTimeMillis();

                        // Markers are tested in list order and the first hit wins; this box
                        // reaches iconDelta + iconWidth / 2 below the anchor, e.g. anchor y 300,
                        // 40 px wide: up to 329.
                        for (Marker marker : markerList) {
                            //marker是地图上的点，得到屏幕坐标点
                            Point point = projection.toScreenLocation(marker.getPosition());
                            //判断触摸点是否落在标记图标范围内
                            if (x > point.x - (iconWidth / 2) && x < point.x + (iconWidth / 2) &&
                                    y > (point.y - iconHeight - iconDelta) && y < (point.y + iconDelta + iconWidth / 2)) {
                                selectedMarker = marker;
                                int index = markerList.indexOf(selectedMarker);
                                // Pressing a different marker moves the selection at once, which
                                // also updates the view model's current index.
                                if (index > -1 && index != lastMarkerIndex) {
                                    selectedMarker(lastMarkerIndex, false);
                                    selectedMarker(index, true);
                                    lastMarkerIndex = index;
                                }
                                selected = true;
                                return true;
                            }
                        }
                        break;
                    //触摸屏移动
                    case MotionEvent.ACTION_MOVE:
                        // Moves within 100 ms of the press are not treated as drags, so a quick
                        // tap only selects.
                        boolean longTimeLiving = ((System.currentTimeMillis() - lastDownTime) > 100);

                        //如果选中某个标记且距离按下时间超过100毫秒就移动此marker到落点位置
                        if (longTimeLiving && selected) {
                            touchPoint.set((int) x, (int) y);
                            selectedMarker.setPosition(projection.fromScreenLocation(touchPoint));
                            // The dragged marker's list position indexes latLngList and the view
                            // model list, so both are updated at that index and the redrawn line
                            // follows the drag.
                            int index = markerList.indexOf(selectedMarker);
                            if (index > -1) {
                                //更换航点列表中相对应航点经纬度
                                latLngList.remove(index);
                                latLngList.add(index, selectedMarker.getPosition());

                                //重新设置航点经纬度
                                Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(index);
                                CSConverter.setLatLng(waypoint, selectedMarker.getPosition());

                                //重新绘制航点连线
                                refreshWaypointLine();
                                //重新计算航点距离
                                calcToLastDistance(index - 1, waypoint);
                                // Both segments at the dragged point change: its distance from the
                                // previous waypoint and the next one's distance from it; dragging
                                // index 2 of 5 updates waypoints 2 and 3, while the last waypoint
                                // has no successor.
                                if (index + 1 < waypointTaskViewModel.getWaypointList().size()) {
                                    calcToLastDistance(index, waypointTaskViewModel.getWaypointList().get(index + 1));
                                }

                                //航点总数量变化（同步航点列表大小）
                                waypointTaskViewModel.getSumNumLiveData().setValue(markerList.size());
                            }
                            return true;
                        }
                        break;
                    //松手
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //松手之后将拖动状态置为false
                        if (selected) {
                            // Any press that hit a marker marks the task edited, even without a
                            // drag.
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
     * Each call creates a new observer. The shared one is registered on each waypoint's LiveData until clear.
     */
    private Observer<Waypoint> getWaypointObserver() {
        return new Observer<Waypoint>() {
            @Override
            public void onChanged(@Nullable Waypoint waypoint) {
                if (waypoint == null) {
                    return;
                }
                // waypoint.getIndex() is used as the marker position, which relies on each index
                // matching its list position as set by addWaypointMarker and onChanged; only
                // lastMarkerIndex gets the selected icon.
                markerList.get(waypoint.getIndex()).setIcon(BitmapDescriptorFactory
                        .fromBitmap(lastMarkerIndex == waypoint.getIndex() ?
                                indexIconCreator.getSelectedBitmap(waypoint.getIndex(), waypoint.getHeight()) :
                                indexIconCreator.getUnselectedBitmap(waypoint.getIndex(), waypoint.getHeight())));
            }
        };
    }

}
