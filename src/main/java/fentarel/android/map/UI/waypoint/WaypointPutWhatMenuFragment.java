/*
 * Menu for choosing what to place (waypoint, POI or a drawn line), which writes the choice into
 * the shared put-type LiveData. It hides the POI option when the point count is 0, shows it when
 * the count is 1, and slides with the fold state. One button opens the add-item dialog. The other
 * places a waypoint at the drone's current position, but only when a drone is connected and its
 * location is valid.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fentarel.android.map.R;
import fentarel.android.map.location.DroneParamMonitor;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointPutWhatMenuFragment extends Fragment {

    /**
     * The same LiveData held by the UI-state ViewModel, cached in onCreate.
     */
    MutableLiveData<Integer> curPutTypeLiveData;
    WaypointTaskViewModel waypointTaskViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;
    private Button bt_add_point,bt_add_drone_point;
    MapViewModel mapViewModel;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Looked up by the same tag as the other waypoint fragments, so all of them share the task
        // and UI-state ViewModels.
        Fragment parentFragment = fragmentManager.findFragmentByTag("waypoint_container");
        waypointUIStateViewModel = ViewModelProviders.of(parentFragment).get(WaypointUIStateViewModel.class);
        waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
        curPutTypeLiveData = waypointUIStateViewModel.getCurPutTypeLiveData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_put_what_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
       handleMenuCheck(view);
       handleFoldState(view);
       handlePOIMenuVisibility(view);
       bt_add_point = (Button) view.findViewById(R.id.bt_add_point);
       bt_add_drone_point = (Button) view.findViewById(R.id.bt_add_drone_point);
       // Taken from the activity, so it is the same map ViewModel the map-mark fragment observes.
       mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
       bt_add_point.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               FragmentManager fragmentManager = getFragmentManager();
               // getFragmentManager returns null once the fragment is detached; in that case the
               // tap does nothing.
               if(fragmentManager!=null){
                   WaypointAddingItemDialogFragment alertDialogFragment = new WaypointAddingItemDialogFragment();
                   alertDialogFragment.show(fragmentManager,"");
               }
           }
       });
       bt_add_drone_point.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The connection is checked first, so no location is read without a drone.
               if(DroneParamMonitor.getInstance().getConnectionType() == DroneParamMonitor.CONNECTION_TYPE_NONE){
                   showWarningText(v.getResources().getString(R.string.str_drone_waypoint_drone_mark_not_connect_tip));
                   return;
               }
               // Before the map has arrived a tap does nothing.
               IMap value = mapViewModel.getMapLiveData().getValue();
               if(value !=null){
                   IMapWaypointFunction mapWaypointFunction = value.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
                   DroneParamMonitor.DroneLocation location = DroneParamMonitor.getInstance().getDroneLocation();
                   if(location.isValid()){
                       // The waypoint takes the task's same-height flag, and its latitude,
                       // longitude and height are copied from the drone's position.
                       Waypoint waypoint = new Waypoint(waypointTaskViewModel.isUseSameHeight());
                       waypoint.setLat(location.getLatitude());
                       waypoint.setLon(location.getLongitude());
                       waypoint.setHeight(location.getAltitude());
                       mapWaypointFunction.addWaypoint(waypoint);
                   }else {
                       showWarningText(v.getResources().getString(R.string.str_without_valid_drone_location_tip));
                   }

               }
           }
       });
    }
    /**
     * The warning is shown only when a command handler is registered; otherwise it is dropped.
     */
    private void showWarningText(String msg){
        IWaypointCommand iWaypointCommand = WaypointCommandAdapter.getIWaypointCommand();
        if(iWaypointCommand!=null){
            iWaypointCommand.warningText(0,msg);
        }
    }

    private void handlePOIMenuVisibility(View view) {
        final View poiMenu = view.findViewById(R.id.waypoint_put_1);
        waypointTaskViewModel.getSumNumLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer value) {
                if(value == null) {
                    return;
                }
                // Counts above 1 leave the visibility unchanged, so after reaching 1 the POI
                // option stays visible until the count returns to 0. Example: 0 gives GONE, 1
                // gives VISIBLE, 2 changes nothing.
                if(value == 0) {
                    poiMenu.setVisibility(View.GONE);
                } else if(value == 1) {
                    poiMenu.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void handleFoldState(final View view) {
        waypointUIStateViewModel.getFoldStateLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean fold) {
                int width = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_1);
                // translationY is 0 in both cases; only X moves, by the same width the map-mark
                // container uses.
                view.animate().translationX(fold ? width : 0).translationY(fold ? 0 : 0).start();
            }
        });
    }

    private void handleMenuCheck(View view) {
        RadioGroup group = view.findViewById(R.id.menuRadioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unknown ids leave the put type unchanged.
                if(checkedId == R.id.waypoint_put_0) {
                    curPutTypeLiveData.setValue(WaypointUIStateViewModel.CUR_PUT_WAYPOINT);
                } else if(checkedId == R.id.waypoint_put_1) {
                    curPutTypeLiveData.setValue(WaypointUIStateViewModel.CUR_PUT_POI);
                } else if(checkedId == R.id.waypoint_put_2) {
                    curPutTypeLiveData.setValue(WaypointUIStateViewModel.CUR_DRAW_LINE);
                }
            }
        });
        // Done after the listener is set, so checking the first child (if it was not already
        // checked) writes its put type right away and starts the map-mark fragment's panel logic.
        RadioButton radioButton = (RadioButton) group.getChildAt(0);
        radioButton.setChecked(true);
    }
}
