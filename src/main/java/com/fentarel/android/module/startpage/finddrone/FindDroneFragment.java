/*
 * Shows a map with the drone's last recorded position and home point, together with the device's
 * own location and compass heading. newInstanceFromLastState packs the values LastDroneStore
 * currently holds into fragment arguments. onCreate copies them into fields, and onCreateView
 * draws them only when a last time exists. Compass and location callbacks are attached in onStart
 * and detached in onStop, and each one pushes the heading or position to the map. Closing removes
 * the fragment and, when hosted by FindDroneActivity, also asks that activity to close its screen.
 */
package com.fentarel.android.module.startpage.finddrone;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.module.startpage.activity.FindDroneActivity;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.map.LocateButtonFragment;
import com.fentarel.android.ob.map.LocationUpdater;
import com.fentarel.android.ob.map.MapStyleFragment;

import java.util.BitSet;

import fentarel.android.map.location.CompassUpdater;
import fentarel.android.map.sdk.IMap;

public class FindDroneFragment extends Fragment {
    private IMap map;
    /**
     * The heading passed to the map is the sensor angle plus the map rotation. For example, 30 and
     * 15 give 45.
     */
    private CompassUpdater.UpdateListener compassListener = new CompassUpdater.UpdateListener() {
        @Override
        public void onUpdate(float sensorAngle, float mapRotate) {
            // map is assigned in onCreateView, and this callback is only registered in onStart,
            // which comes after the view exists.
            map.getIBase().updateRCAngle(sensorAngle + mapRotate);
        }
    };

    private LocationUpdater.LocationCallback mapLocationListener = new LocationUpdater.LocationCallback() {
        @Override
        public void onLocationUpdate(double lat, double lon) {
            map.getIBase().updateRCPosition(lat, lon);
        }

        @Override
        public void onError(int error) {
            super.onError(error);
            // Code 1 shows the no-GPS tip and 2 shows the location-services tip. Codes 3 and 4
            // share the permission tip, and any other code shows nothing.
            switch (error) {
                case 1:
                    // Uses the application context, so the toast does not need this fragment to
                    // still be attached.
                    Toast.makeText(MyApplication.getInstance().getContext(), R.string.str_tips_has_no_gps_moudle, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(MyApplication.getInstance().getContext(), R.string.str_tips_enable_location_services_, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                case 4:
                    Toast.makeText(MyApplication.getInstance().getContext(), R.string.str_tips_request_location_permissions, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private String lastModel;
    private String lastTime;
    private double droneLat;
    private double droneLng;
    private double homeLat;
    private double homeLng;

    View styleSwitchButton;
    View locationButton;

    /**
     * The model comes from preferences. The time and coordinates come from LastDroneStore's static
     * fields, which only hold data after LastDroneStore.load or the tracker's setters have run.
     */
    public static Fragment newInstanceFromLastState() {
        Context context = MyApplication.getInstance().getContext();
        String lastModel = context.getSharedPreferences("find_drone_data", Context.MODE_PRIVATE).getString("last_model", "");
        return newInstance(lastModel, LastDroneStore.formatLastTime(), LastDroneStore.getLastDroneLat(), LastDroneStore.getLastDroneLng(), LastDroneStore.getLastHomeLat(), LastDroneStore.getLastHomeLng());
    }

    /**
     * Packing the values into arguments lets them come back with the fragment if the system
     * recreates it.
     */
    private static Fragment newInstance(String lastModel, String lastTime, double droneLat, double droneLng, double homeLat, double homeLng) {
        FindDroneFragment fragment = new FindDroneFragment();
        Bundle args = new Bundle();
        args.putString("model", lastModel);
        args.putString("lastTime", lastTime);
        args.putDouble("lastDroneLat", droneLat);
        args.putDouble("lastDroneLng", droneLng);
        args.putDouble("lastHomeLat", homeLat);
        args.putDouble("lastHomeLng", homeLng);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set by newInstance, the only factory here.
        Bundle args = getArguments();
        this.lastModel = args.getString("model");
        this.lastTime = args.getString("lastTime");
        this.droneLat = args.getDouble("lastDroneLat");
        this.droneLng = args.getDouble("lastDroneLng");
        this.homeLat = args.getDouble("lastHomeLat");
        this.homeLng = args.getDouble("lastHomeLng");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_drone, container, false);

        map = view.findViewById(R.id.mapView);
        TextView title = view.findViewById(R.id.tv_activity_title);
        title.setText(R.string.find_drone_title);
        map.getIBase().addLifecycleObserver(getLifecycle());

        initMap();

        // Checks LastDroneStore's current static time, not the argument value. The info views and
        // markers appear only while a positive time is held.
        if (LastDroneStore.hasLastTime()) {

            TextView model = view.findViewById(R.id.model);
            model.setText(String.valueOf(lastModel));
            model.setVisibility(View.VISIBLE);

            TextView time = view.findViewById(fentarel.utils.R.id.time);
            time.setText(String.valueOf(lastTime));
            time.setVisibility(View.VISIBLE);

            TextView position = view.findViewById(R.id.position);
            // Plain concatenation prints the full doubles, for example 47.397742,8.545594.
            position.setText(droneLat + "," + droneLng);

            showBackPoint();
            showDronePosition();
        }

        // These are looked up here but installed in onViewCreated, which runs after this view is
        // returned.
        locationButton = view.findViewById(R.id.map_location_button);
        styleSwitchButton = view.findViewById(R.id.map_style_switch_button);

        return view;
    }

    private void showDronePosition() {
        map.getIBase().updateDronePosition(droneLat, droneLng);
    }

    private void showBackPoint() {
        map.getIBase().updateBackPointPosition(homeLat, homeLng);
    }

    private void initMap() {
        // Bits 0 and 3 are the only ones set before the set is handed to the map's init.
        BitSet bitSet = new BitSet(8);
        bitSet.set(0);
        bitSet.set(3);
        map.getIBase().init(bitSet);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Both shared updaters are initialized with this fragment's context before onStart
        // registers listeners with them.
        CompassUpdater.getInstance().init(getContext());
        LocationUpdater.getInstance().init(getContext());
        initLocationButton();
        initStyleButton();

        bindCloseButton(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so updates reach the map only between start and
        // stop.
        CompassUpdater.getInstance().addListener(compassListener);
        LocationUpdater.getInstance().addCallback(mapLocationListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        CompassUpdater.getInstance().removeListener(compassListener);
        LocationUpdater.getInstance().removeCallback(mapLocationListener);
    }

    private void initStyleButton() {
        MapStyleFragment.install(styleSwitchButton, getChildFragmentManager(), R.id.max_map_button_container);
    }

    private void initLocationButton() {
        LocateButtonFragment.install(locationButton, getChildFragmentManager(), R.id.max_map_button_container);
    }

    private void bindCloseButton(View view) {
        view.findViewById(R.id.ibtn_close_pc).setOnClickListener(this::closeFragment);
    }

    private void closeFragment(View view) {
        // getFragmentManager returns null once the fragment is detached, and the removal is then
        // skipped.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out).remove(this).commit();
        }
        // Only a FindDroneActivity host is told to close its screen. With any other host, just the
        // fragment is removed.
        if (getActivity() instanceof FindDroneActivity) {
            ((FindDroneActivity) getActivity()).closeScreen();
        }
    }
}
