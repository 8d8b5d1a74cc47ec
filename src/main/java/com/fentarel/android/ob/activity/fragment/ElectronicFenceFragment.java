/*
 * Builds and ends a circular geofence from a panel shown over the map. The draft circle is drawn
 * through MapEFenceFunAdapter, centred on the drone; its radius follows the radius slider and its
 * centre follows drags on the map. The Build/End button starts work through a
 * FlightParamController created in onActivityCreated. The results come back through onFenceSet and
 * onStatusResult, which switch the button, the sliders and the map fragment's ready flag between
 * the built and unbuilt states. A local heartbeat broadcast keeps isFlying current, and isFlying
 * blocks building a new fence while in flight.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.remote.ParamSetter;
import com.fentarel.android.ob.activity.connection.FlightParamController;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.view.NumberSeekBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;

import fentarel.android.map.efence.MapEFenceFunAdapter;
import fentarel.android.map.efence.SHAPE;
import fentarel.android.map.sdk.CommonCallback;

/**
 * Panel to build or end a circular geofence around the drone. The ParamSetter getters hand out the
 * fence values: getFenceRadius returns the radius, getCenterLat the center latitude,
 * getCenterLon the center longitude, and getFenceHeight the height.
 */
public class ElectronicFenceFragment extends BaseFragment implements ParamSetter {

    private Button foldMenuButton, tipsButton, buildButton;
    private NumberSeekBar heightSeekBar, radiusSeekBar;
    private FlightParamController fenceController;
    private TextView minHeightText, maxHeightText, minRadiusText, maxRadiusText;
    /**
     * Draft fence centre; initCircleFence sets it from the drone position and map drags overwrite
     * it.
     */
    private float centerLat, centerLon;
    private String unit;
    /**
     * Slider state: height and radius hold the chosen values, min and max fill the end labels, and
     * each step is also the slider offset, so value = progress + step.
     */
    private int height,
            minHeight,
            maxHeight,
            heightStep,
            radius,
            maxRadius,
            minRadius,
            radiusStep;

    private final int defaultHeight = 60;
    private final int minHeightLimit = 20;
    private final int heightStepValue = 20;
    private final int maxHeightLimit = 120;

    private final int defaultRadius = 60;
    private final int minRadiusLimit = 20;
    private final int radiusStepValue = 20;
    private final int maxRadiusLimit = 500;

    private final int modeOne = 1;
    private final int modeTwo = 2;

    private final int radiusLimit = 120;
    private final int heightStepDefault = 10;
    private final int radiusStepDefault = 20;
    private final int maxDistanceLimit = 500;

    /**
     * Updated by each heartbeat broadcast and false until the first one arrives.
     */
    private boolean isFlying = false;

    private BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            if(TextUtils.isEmpty(action) || data == null){
                return;
            }
            switch(action) {
                case "com.fentarel.android.action.MSG_ID_HEARTBEAT":
                    // A missing key counts as 0, which means not flying. For example, a base mode
                    // of 192 gives 192 >> 7 = 1, so flying, while 64 gives 0.
                    int state = data.getInt("drone_data_base_mode", 0);
                    // bit 7 of the base mode
                    isFlying = ((state >> 7) & 1) != 0;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views exist, so the slider values are ready when onViewCreated applies
        // them.
        initDefaults();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_electronic_fence);
    }

    @Override
    protected void initViews() {
        foldMenuButton = (Button) findView(R.id.bt_eletronic_fence_fold_menu);
        tipsButton = (Button) findView(R.id.bt_eletronic_fence_tips);
        heightSeekBar = (NumberSeekBar) findView(R.id.sb_eletronic_fence_setting_height);
        radiusSeekBar = (NumberSeekBar) findView(R.id.sb_eletronic_fence_setting_radius);
        buildButton = (Button) findView(R.id.bt_eletronic_fence_build);

        minHeightText = (TextView) findView(R.id.tv_min_height);
        maxHeightText = (TextView) findView(R.id.tv_max_height);
        minRadiusText = (TextView) findView(R.id.tv_min_radius);
        maxRadiusText = (TextView) findView(R.id.tv_max_radius);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MSG_ID_HEARTBEAT");
        // Registered here and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(heartbeatReceiver, filter);
    }

    @Override
    protected void bindListeners() {
        foldMenuButton.setOnClickListener(this);
        tipsButton.setOnClickListener(this);
        heightSeekBar.setOnSeekBarChangeListener(seekBarListener);
        radiusSeekBar.setOnSeekBarChangeListener(seekBarListener);
        buildButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        heightSeekBar.setStepLength(heightStep);
        // The slider runs from 0 to max - step and value = progress + step. With step 20 and max
        // 120, progress 0..100 covers heights 20..120.
        heightSeekBar.setMax(maxHeight - heightStep);

        heightSeekBar.setProgress(height - heightStep);

        radiusSeekBar.setStepLength(radiusStep);
        radiusSeekBar.setMax(maxRadius - radiusStep);

        // A radius of 60 becomes progress 40; the radius slider spans progress 0..480 for radii
        // 20..500.
        radiusSeekBar.setProgress(radius - radiusStep);

        minHeightText.setText(minHeight + unit);
        maxHeightText.setText(maxHeight + unit);
        minRadiusText.setText(minRadius + unit);
        maxRadiusText.setText(maxRadius + unit);

        // isMapReady marks a built fence. It is set true by onFenceSet(200) and false by
        // onStatusResult(200). With a built fence, the panel opens with End, locked sliders and the
        // fence's own height and radius.
        if (((HomePageActivity) getActivity()).mapFragment.isMapReady()) {
            buildButton.setText(R.string.action_end);
            buildButton.setBackgroundResource(R.drawable.btn_pause_action_selector);
            disableEditing();

            // These read the map fragment values that getFenceHeight and getFenceRadius set with
            // setMapMode and setViewOffset.
            height = ((HomePageActivity) getActivity()).mapFragment.getMapMode();
            radius = ((HomePageActivity) getActivity()).mapFragment.getViewOffset();
            heightSeekBar.setProgress(height - heightStep);
            radiusSeekBar.setProgress(radius - radiusStep);
        } else {
            buildButton.setText(R.string.action_build_eletronic_fence);
            buildButton.setBackgroundResource(R.drawable.btn_common_selector);
            enableEditing();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once the activity exists and released in onDestroyView.
        fenceController = new FlightParamController(this);
        fenceController.start();
    }

    private void initDefaults() {
        height = 60;
        minHeight = 20;
        maxHeight = 120;
        heightStep = 20;

        radius = 60;
        minRadius = 20;
        maxRadius = 500;
        radiusStep = 20;

        unit = GeneralHelper.getString(R.string.unit_m);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MapFragment mapFragment = ((HomePageActivity) activity).mapFragment;
            if (mapFragment != null) {
                // A fence that is already built stays on the map; only when there is none is a
                // fresh draft circle drawn at the drone, using the default radius.
                if (!mapFragment.isMapReady()) {
                    initCircleFence(radius);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_eletronic_fence_build:
                // Without a built fence, building is refused in flight and a tip is posted
                // instead.
                if (isFlying && !((HomePageActivity) getActivity()).mapFragment.isMapReady()) {
                    TipsList.postInfo(getResources().getString(R.string.drone_electronic_fence_mode_not_all_build_fence_in_flying));
                } else {
                    // With a built fence, the click ends it: status queries are prepared and the
                    // button takes the wait look. onStatusResult is the shown path that sets it
                    // back.
                    if(((HomePageActivity) getActivity()).mapFragment.isMapReady()){
                        fenceController.prepareStatusQueries();
                        buildButton.setText(R.string.action_wait);
                        buildButton.setBackgroundResource(R.mipmap.ic_disable_bg);
                    } else if(isFlying) {

                    } else {
                        // Not flying and no fence: a state query starts the build and the button
                        // takes the wait look, which onFenceSet sets back.
                        if(!((HomePageActivity) getActivity()).mapFragment.isMapReady()){
                            fenceController.queryState();
                            buildButton.setText(R.string.action_wait);
                            buildButton.setBackgroundResource(R.mipmap.ic_disable_bg);
                        }
                    }
                }
                break;
            case R.id.bt_eletronic_fence_fold_menu:
                // On close, an unbuilt draft is cleared from the map, while a built fence stays
                // drawn.
                if(!((HomePageActivity) getActivity()).mapFragment.isMapReady()) {
                    MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                }
                ((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);

                break;
            case R.id.bt_eletronic_fence_tips:
                // Opens the guide in the top container, then broadcasts the close-UI action.
                if(isActivityAlive()) {
                    ((HomePageActivity)getActivity()).showFragment(new ElectronicFenceGuideFragment(), R.id.top_container, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out, "", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ELECTRONIC_FENCE_UI"));
                }
                break;
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (R.id.sb_eletronic_fence_setting_height == seekBar.getId()) {
                Log.d("ElectronicFenceFragment", "In Height Setting, The progress is : " + progress);
                // Height is only kept in memory here; nothing is drawn for it until getFenceHeight
                // is read.
                height = progress + heightStep;
            } else if (R.id.sb_eletronic_fence_setting_radius == seekBar.getId()) {
                Log.d("ElectronicFenceFragment", "In Diameter Setting, The progress is : " + progress);
                radius = progress + radiusStep;

                // Before a fence is built, the draft circle is resized live; for example, progress
                // 100 gives radius 120.
                if (!((HomePageActivity) getActivity()).mapFragment.isMapReady()) {
                    MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShapeCircleRadius(radius);
                }

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the controller created in onActivityCreated and the receiver registered in
        // initViews, together with the view.
        fenceController.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(heartbeatReceiver);
    }

    private void initCircleFence(int radius) {
        // Raw drone coordinates are divided by 1e7, so 312345678 becomes 31.2345678, and then
        // narrowed to float, which keeps about seven significant digits.
        centerLat = (float) (DeviceHelper.getInstance().getDroneLatitude() / 1e7);
        centerLon = (float) (DeviceHelper.getInstance().getDroneLongitude() / 1e7);

        // 初始化电子围栏
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();//清除上次围栏
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShape(SHAPE.CIRCLE);// 设置形状
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShapeCircleCenter(centerLat, centerLon);// 设置(圆心)位置
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShapeCircleRadius(radius);// 设置(圆形)半径
        // Dragging the circle updates centerLat and centerLon, which getCenterLat and getCenterLon
        // then return.
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShapeCircleCenterChangeCallback(
                new CommonCallback() {
                    @Override
                    public void onResult(Object o) {
                        super.onResult(o);
                    }

                    @Override
                    public void onLatLonChange(double lat,double lon) {
                        centerLat = (float) lat;
                        centerLon = (float) lon;
                    }
                });
        // The draft stays editable until onFenceSet(200) takes it out of edit mode.
        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().inEditMode();// 设置电子围栏可编辑
    }

    @Override
    public void onFenceSet(int resultCode, float paramCurValue) {
        // 200 switches the panel to the built state: End button, edit mode off, map marked ready,
        // sliders locked. Any other code, with 80002 logged as a timeout, returns to Build and
        // unlocks the sliders.
        buildButton.setEnabled(true);
        switch (resultCode) {
            case 200:
                buildButton.setText(R.string.action_end);
                buildButton.setBackgroundResource(R.drawable.btn_pause_action_selector);
                buildButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_pause, 0, 0, 0);
                MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().outEditMode();
                ((HomePageActivity) getActivity()).mapFragment.setMapReady(true);
                disableEditing();
                break;
            default:
                if(resultCode == CameraManager.ERROR_TIMEOUT){
                    Log.d("ElectronicFenceFragment", "SetGeoFenceCircle Time Out");
                }
                buildButton.setText(R.string.action_build_eletronic_fence);
                buildButton.setBackgroundResource(R.drawable.btn_common_selector);
                buildButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);
                enableEditing();
                break;
        }
    }

    @Override
    public void onConnectionModeChanged(int mode) {
        // Only mode 1 is handled; it closes the fence UI. Other modes are ignored.
        switch (mode){
            case 1:
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ELECTRONIC_FENCE_UI"));
                break;
        }
    }

    @Override
    public void onAltitudeSet(int resultCode, float value) {
    }

    @Override
    public int getFenceRadius() {
        ((HomePageActivity) getActivity()).mapFragment.setViewOffset(radius);
        return radius;
    }

    @Override
    public float getCenterLat() {
        return centerLat;
    }

    @Override
    public float getCenterLon() {
        return centerLon;
    }

    @Override
    public float getFenceHeight() {
        ((HomePageActivity) getActivity()).mapFragment.setMapMode(height);
        return height;
    }

    @Override
    public void onMaxAltitudeRead(int resultCode,float value){
        // For code 200, this loads the height into the slider using the same minus-step rule, so 60
        // becomes progress 40.
        switch (resultCode) {
            case 200:
                // The float is truncated, so 59.9 becomes 59 and then progress 39.
                height = (int) value;
                heightSeekBar.setProgress(height - heightStep);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusResult(int resultCode) {
        buildButton.setEnabled(true);
        switch (resultCode) {
            // Code 200 ends the fence: the map is cleared and marked not ready, and a new draft
            // circle is drawn at the drone's current position with the last radius, ready to build
            // again.
            case 200:
                buildButton.setText(R.string.action_build_eletronic_fence);
                buildButton.setBackgroundResource(R.drawable.btn_common_selector);
                buildButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);
                MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                ((HomePageActivity) getActivity()).mapFragment.setMapReady(false);
                initCircleFence(radius);
                enableEditing();
                break;
            default: {
                if(resultCode == CameraManager.ERROR_TIMEOUT){
                    Log.d("ElectronicFenceFragment", "SetGeoFenceCircle Time Out");
                }
                // On any other code the sliders stay locked, and the button text is not changed
                // here.
                disableEditing();
                break;
            }
        }
    }

    /**
     * Unlocks both sliders; the Build paths call it after a failed build, after an ended fence and
     * when the panel opens with no built fence.
     */
    private void enableEditing() {
        radiusSeekBar.setEnabled(true);
        heightSeekBar.setEnabled(true);
    }

    private void disableEditing() {
        heightSeekBar.setEnabled(false);
        radiusSeekBar.setEnabled(false);
    }
}
