/*
 * Shows a hint image and text that follow the current placement mode. onCreate fetches the shared
 * UI-state view model, and onCreateView inflates the layout and keeps its image and text views.
 * onViewCreated then observes the mode, and each change swaps both views to the matching drawable
 * and string.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointSettingHintFragment extends Fragment {
    WaypointUIStateViewModel waypointUIStateViewModel;
    ImageView imageView;
    TextView textView;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the grandparent fragment, so this fragment shares one
        // instance with the other fragments under that ancestor; this fragment must be nested two
        // fragment levels deep.
        waypointUIStateViewModel = ViewModelProviders.of(getParentFragment().getParentFragment()).get(WaypointUIStateViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waypoint_setting_hint, container, false);
        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
        return view;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Observing starts here, after onCreateView has assigned imageView and textView, so the
        // callback can update them.
        waypointUIStateViewModel.getCurPutTypeLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer type) {
                // A mode that matches none of the three constants leaves the previously shown
                // image and text in place.
                if(type == WaypointUIStateViewModel.CUR_PUT_WAYPOINT){
                    imageView.setImageResource(R.drawable.waypoint_hint_add_waypoint);
                    textView.setText(R.string.drone_waypoint_map_waypoint_tip);
                }else if(type == WaypointUIStateViewModel.CUR_PUT_POI){
                    imageView.setImageResource(R.drawable.waypoint_hint_add_poi);
                    textView.setText(R.string.drone_waypoint_favorite_point_tip);
                }else if(type == WaypointUIStateViewModel.CUR_DRAW_LINE){
                    imageView.setImageResource(R.drawable.waypoint_hint_add_line);
                    textView.setText(R.string.waypoint_setting_hint_draw_line);
                }
            }
        });
    }
}
