/*
 * Edits the current POI's height with a seek bar, deletes the POI, or moves on to the execute
 * settings. It shares WaypointTaskViewModel through the fragment tagged "waypoint_container". The
 * height is written straight into the POI object held by the POI LiveData, and the task is marked
 * edited only when the new height differs.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.OnSeekBarChangeListenerAdapter;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class WaypointPOISettingFragment extends Fragment {

    WaypointTaskViewModel waypointTaskViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        waypointTaskViewModel = ViewModelProviders.of(fragmentManager.findFragmentByTag("waypoint_container")).get(WaypointTaskViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_poi_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        handleDeleteButton(view);
        handleHeightSetting(view);
        handleStartTaskButton(view);
    }

    private void handleStartTaskButton(View view) {
        view.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the manager that holds the parent fragment, since waypoint_container and
                // waypoint_top_container belong to that outer manager and not to the child manager
                // this panel sits in.
                FragmentManager fragmentManager = getParentFragment().getFragmentManager();
                // Same save-dialog flow as the map-mark back button, but it uses the
                // save-and-execute dialog and leads to the execute settings.
                if(waypointTaskViewModel.isEdited()) {
                    fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentDetached(@NonNull FragmentManager fragmentManager, @NonNull Fragment f) {
                            if(f instanceof WaypointSaveDialogFragment) {
                                fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                                fragmentManager.beginTransaction().replace(R.id.waypoint_container, new WaypointExecuteSettingFragment()).commitAllowingStateLoss();
                            }
                        }
                    }, false);
                    fragmentManager.beginTransaction().add(R.id.waypoint_top_container, WaypointSaveDialogFragment.getSaveExecuteDialogFragment()).commit();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.waypoint_container, new WaypointExecuteSettingFragment()).commit();
                }
            }
        });
    }

    private void handleHeightSetting(View view) {
        // The speed-named widgets are used here for height.
        SeekBar heightSeekBar = view.findViewById(R.id.speed_seekBar);
        final TextView curHeightText = view.findViewById(R.id.current_speed_text);
        TextView minHeightText = view.findViewById(R.id.min_speed_text);
        TextView maxHeightText = view.findViewById(R.id.max_speed_text);
        minHeightText.setText("2.0");
        maxHeightText.setText("120.0");
        // Progress 0..1180 in 0.1 m steps starting at 2.0: 2.0 + 1180/10 = 120.0, and progress 235
        // gives 25.5.
        heightSeekBar.setMax(1180);
        // Set before the listener is attached, so it fires no callback; the final setProgress
        // below runs with the listener in place.
        heightSeekBar.setProgress(1);
        heightSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the label; the model is written when tracking stops, so
                // programmatic progress changes never mark the task edited.
                float height = 2.0f + progress/10.0f;
                curHeightText.setText(height + "");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float height = 2.0f + seekBar.getProgress() / 10.0f;
                // An exact float comparison: edited is set only on a real change, while the height
                // is written either way.
                if(height != waypointTaskViewModel.getPoiLiveData().getValue().getHeight()) {
                    waypointTaskViewModel.setEdited(true);
                }
                waypointTaskViewModel.getPoiLiveData().getValue().setHeight(height);
            }
        });
        // Inverse mapping, rounded to the nearest step: 25.5 gives 235.
        heightSeekBar.setProgress(Math.round((waypointTaskViewModel.getPoiLiveData().getValue().getHeight() - 2.0f) * 10.0f));
    }

    private void handleDeleteButton(View view) {
        view.findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null triggers the map-mark fragment's mediator, which puts the hint
                // panel back in POI mode.
                waypointTaskViewModel.getPoiLiveData().setValue(null);
            }
        });
    }
}
