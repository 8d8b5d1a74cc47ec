/*
 * Edits the waypoints of the shared task one at a time: step between them, delete one, set its
 * height or action, or start execution. All data lives in the WaypointTaskViewModel owned by the
 * "waypoint_container" fragment. Its current-index LiveData drives the index label, the action
 * spinner and the height slider, and its count LiveData bounds the previous and next buttons.
 * Changes the user makes set the task's edited flag. Starting an edited task first shows the
 * save-and-execute prompt and opens the execute settings after that prompt detaches.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.OnItemSelectedListenerAdapter;
import fentarel.android.map.adapter.OnSeekBarChangeListenerAdapter;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class WaypointSettingFragment extends Fragment {

    WaypointTaskViewModel waypointTaskViewModel;
    TextView curIndexText;
    View lastButton;
    View nextButton;
    CheckBox checkBox;
    /**
     * The waypoint last picked by the index observer in handleWaypointAction; the spinner and the
     * same-height checkbox act on it.
     */
    Waypoint curWaypoint;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment waypointContainerFragment = getActivity().getSupportFragmentManager().findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(waypointContainerFragment).get(WaypointTaskViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_setting,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        handleCurIndexText(view);
        handleLastNextButton(view);
        handleDelButton(view);
        handleAllSameSettingCheckBox(view);
        handleWaypointHeightSetting(view);
        handleWaypointAction(view);
        handleStartTaskButton(view);
        // Runs after every handler, because it needs lastButton and nextButton to be found
        // already.
        checkPointIndexBound();
    }

    private void handleStartTaskButton(View view) {
        View startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent fragment's manager holds waypoint_top_container, where the prompt and
                // the execute settings go.
                FragmentManager waypointTopContainerFragmentManager = getParentFragment().getFragmentManager();
                if(waypointTaskViewModel.isEdited()) {
                    // show the execute settings once the save dialog is gone
                    waypointTopContainerFragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            if (f instanceof WaypointSaveDialogFragment) {
                                // Unregistered on the first detach of the prompt, so the execute
                                // settings open once per click.
                                fm.unregisterFragmentLifecycleCallbacks(this);
                                // Not when the prompt goes with the screen being torn down.
                                if (fm.isDestroyed()) return;
                                WaypointExecuteSettingFragment waypointExecuteSettingFragment = new WaypointExecuteSettingFragment();
                                waypointExecuteSettingFragment.show(fm, "");
                            }
                        }
                    }, false);
                    // Added as a plain fragment into the top container; its detach triggers the
                    // callback above.
                    waypointTopContainerFragmentManager.beginTransaction().add(R.id.waypoint_top_container, WaypointSaveDialogFragment.getSaveExecuteDialogFragment()).commit();
                } else {
                    WaypointExecuteSettingFragment waypointExecuteSettingFragment = new WaypointExecuteSettingFragment();
                    waypointExecuteSettingFragment.show(waypointTopContainerFragmentManager,"");
                }
            }
        });
    }

    private void handleWaypointAction(View view) {
        final Spinner spinner = view.findViewById(R.id.action_spinner);
        Context context = spinner.getContext();
        String[] arrays = context.getResources().getStringArray(R.array.waypoint_action);
        // The drop-down list marks the current action green and the rest white. A position is
        // compared directly with the action value, so the string array order must match the action
        // numbers.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.item_spinner, R.id.spinner_text, arrays) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if(curWaypoint != null && view instanceof TextView) {
                    boolean selected = position == curWaypoint.getAction();
                    ((TextView)view).setTextColor(selected?Color.parseColor("#00e899"):Color.WHITE);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerAdapter(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The check stops selections made by the index observer, which already match the
                // waypoint's action, from marking the task edited.
                if (curWaypoint != null&&curWaypoint.getAction() != position) {
                    curWaypoint.setAction(position);
                    waypointTaskViewModel.setEdited(true);
                }
            }
        });
        waypointTaskViewModel.getCurWaypointIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if(integer == null||integer<0) return;
                Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(integer);
                spinner.setSelection(waypoint.getAction());
                curWaypoint = waypoint;
            }
        });
    }

    private void handleWaypointHeightSetting(View view) {
        final SeekBar seekBar = view.findViewById(R.id.speed_seekBar);
        final TextView curHeightText = view.findViewById(R.id.current_speed_text);
        final TextView minSpeedText = view.findViewById(R.id.min_speed_text);
        final TextView maxSpeedText = view.findViewById(R.id.max_speed_text);
        minSpeedText.setText("2.0");
        maxSpeedText.setText("120.0");
        // progress is tenths of a unit above the minimum height of 2
        seekBar.setMax(118*10);
        // Progress 1 shows 2.1 until the index observer moves the slider to the waypoint's own
        // height.
        seekBar.setProgress(1);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter(){
            // Height at the start of a drag, kept so that the release can tell whether anything
            // changed.
            float lastHeight;
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastHeight = 2+seekBar.getProgress()/10f;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 0 gives 2.0 and progress 1180 gives 120.0.
                float curHeight = 2+progress/10f;
                curHeightText.setText(curHeight+"");
                // Setting the progress in code also lands here, so the slider's value is written
                // to the current waypoint, or to every waypoint while the checkbox is ticked.
                int index = waypointTaskViewModel.getCurWaypointIndex().getValue();
                if (index < 0) return;
                Waypoint waypoint = waypointTaskViewModel.getWaypointList().get(index);
                waypoint.setHeight(curHeight);
                if(checkBox.isChecked()) {
                    for(Waypoint wp:waypointTaskViewModel.getWaypointList()) {
                        wp.setHeight(curHeight);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float curHeight = 2+seekBar.getProgress()/10f;
                // Only a user drag with a net change marks the task edited; changes made in code
                // do not.
                if (lastHeight != curHeight) waypointTaskViewModel.setEdited(true);
            }
        });
        waypointTaskViewModel.getCurWaypointIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if(integer == null||integer<0) return;
                // An index past the end of the list is ignored.
                if(integer>=waypointTaskViewModel.getWaypointList().size()) return;
                float curHeight = waypointTaskViewModel.getWaypointList().get(integer).getHeight();
                // The inverse of the slider mapping, rounded. For example, a height of 5.5 gives
                // progress 35.
                seekBar.setProgress(Math.round((curHeight-2)*10));
            }
        });
    }

    private void handleAllSameSettingCheckBox(View view) {
        checkBox = view.findViewById(R.id.all_same_setting_checkbox);
        // The box is checked before its listener is attached, so the starting state does not fire
        // it.
        checkBox.setChecked(waypointTaskViewModel.isUseSameHeight());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                waypointTaskViewModel.setUseSameHeight(isChecked);
                // Unticking only records the flag. Ticking copies the current waypoint's height to
                // every waypoint and marks the task edited.
                if(isChecked == false || curWaypoint == null) return;
                for(Waypoint waypoint:waypointTaskViewModel.getWaypointList()) {
                    waypoint.setHeight(curWaypoint.getHeight());
                }
                waypointTaskViewModel.setEdited(true);
            }
        });
    }

    private void handleDelButton(View view) {
        View delButton = view.findViewById(R.id.del_button);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the current waypoint, lowers the count and clamps the index. For
                // example, with 3 points and index 2 the count becomes 2 and the index 1. Deleting
                // the only point leaves the count at 0 and the index at -1, which the observers
                // skip.
                int cur = waypointTaskViewModel.getCurWaypointIndex().getValue();
                if (cur < 0) return;
                waypointTaskViewModel.getWaypointList().remove(cur);
                int sum = waypointTaskViewModel.getSumNumLiveData().getValue();
                sum--;
                waypointTaskViewModel.getSumNumLiveData().setValue(sum);
                if (cur>=sum) cur = sum-1;
                waypointTaskViewModel.getCurWaypointIndex().setValue(cur);
                checkPointIndexBound();
            }
        });
    }

    private void handleLastNextButton(View view) {
        lastButton = view.findViewById(R.id.last_point_button);
        nextButton = view.findViewById(R.id.next_point_button);
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither step clamps the index; checkPointIndexBound disables each button at its
                // end.
                int target = waypointTaskViewModel.getCurWaypointIndex().getValue();
                target--;
                waypointTaskViewModel.getCurWaypointIndex().setValue(target);
                checkPointIndexBound();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int target = waypointTaskViewModel.getCurWaypointIndex().getValue();
                target++;
                waypointTaskViewModel.getCurWaypointIndex().setValue(target);
                checkPointIndexBound();
            }
        });
    }

    private void handleCurIndexText(View view) {
        curIndexText = view.findViewById(R.id.current_index_text);
        waypointTaskViewModel.getCurWaypointIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if(integer==null) return;
                // Shown 1-based, so index -1 displays as 0.
                curIndexText.setText((integer+1)+"");
                checkPointIndexBound();
            }
        });
    }

    private void checkPointIndexBound() {
        int sum = waypointTaskViewModel.getSumNumLiveData().getValue();
        int cur = waypointTaskViewModel.getCurWaypointIndex().getValue();
        // Previous is enabled above index 0, and next everywhere except the final index. With no
        // points the index is -1, which equals count minus 1, so both buttons are disabled.
        lastButton.setEnabled(cur > 0);
        nextButton.setEnabled(cur != (sum-1));
    }
}
