/*
 * Shows the waypoint count and total distance of the current task, using the WaypointTaskViewModel
 * of the fragment tagged WAYPOINT_CONTAINER, which must already be in the activity's support
 * fragment manager when this fragment is created.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class WaypointDashboardFragment extends Fragment {

    WaypointTaskViewModel waypointTaskViewModel;

    TextView sumNumText;
    TextView sumDisText;
    MutableLiveData<Integer> sumNumLiveData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        waypointTaskViewModel = ViewModelProviders.of(getActivity().getSupportFragmentManager().findFragmentByTag(WaypointContainerFragment.WAYPOINT_CONTAINER)).get(WaypointTaskViewModel.class);
        // Kept in a field because both labels observe this same LiveData.
        sumNumLiveData = waypointTaskViewModel.getSumNumLiveData();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_dashboard,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        handleSumNumText(view);
        handleSumDisText(view);

    }

    private void handleSumNumText(View view) {
        sumNumText = view.findViewById(R.id.waypoint_sum_num);

        sumNumLiveData.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                // Writes the count as plain text, with no formatting or units.
                sumNumText.setText(integer + "");
            }
        });
    }

    private void handleSumDisText(View view) {
        sumDisText = view.findViewById(R.id.waypoint_sum_distance);

        // Distance has no LiveData of its own, so it is recomputed whenever the count changes.
        sumNumLiveData.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                // Sums each waypoint's distance to the previous one, so an empty list shows 0.
                int sumDis = 0;
                for(Waypoint waypoint : waypointTaskViewModel.getWaypointList()){
                    sumDis += waypoint.getDisToLast();
                }
                sumDisText.setText(sumDis + "");
            }
        });
    }
}
