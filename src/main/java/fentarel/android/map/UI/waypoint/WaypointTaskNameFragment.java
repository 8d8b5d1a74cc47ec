/*
 * Shows the current waypoint task name and opens the save dialog when the name is tapped. Both
 * view models come from the fragment tagged waypoint_container, so the name is shared with the
 * other fragments that use that scope. When no name is set yet, a numbered default is generated
 * that avoids names already in the task list.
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

import java.util.List;

import fentarel.android.map.R;
import fentarel.android.map.waypoint.WaypointTaskListViewModel;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

/**
 * 任务名称 fragment
 */
public class WaypointTaskNameFragment extends Fragment {

    WaypointTaskViewModel waypointTaskViewModel;
    WaypointTaskListViewModel waypointTaskListViewModel;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is found by tag in the activity's fragment manager, so the fragment with
        // that tag must already be added before this one is created.
        Fragment parentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
        waypointTaskListViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskListViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_task_name, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        handleTaskName(view);
    }

    private void handleTaskName(View parent) {
        final TextView textView = parent.findViewById(R.id.textView);
        final MutableLiveData<String> taskNameLiveData = waypointTaskViewModel.getTaskNameLiveData();
        // The current value is shown at once, and the observer below then keeps the text in step
        // with later changes, including the default set further down.
        textView.setText(taskNameLiveData.getValue());
        //监听名字的改变
        taskNameLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String name) {
                textView.setText(name);
            }
        });
        // For the default name, the suffix starts at 1. The outer loop runs size() times, and each
        // pass scans the names and raises the suffix by at most one on a match. With prefix P,
        // names P 1 and P 2, and size() of 2, pass one moves P 1 to P 2 and pass two moves P 2 to
        // P 3.
        if (taskNameLiveData.getValue() == null) {
            String pre = getString(R.string.waypoint_new_name_prefix);
            String newTaskname = pre + " 1";
            int num = 1;
            int size = waypointTaskListViewModel.size();
            for (int i = 0; i < size; i++) {
                List<String> taskNameList = waypointTaskListViewModel.getTaskNameList();
                for (String name : taskNameList)
                    if (name.equals(newTaskname)) {
                        newTaskname = pre + " " + (++num);
                        break;
                    }

            }
            taskNameLiveData.setValue(newTaskname);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is added into waypoint_top_container through the manager that holds
                // the parent fragment, not through this fragment's own manager.
                Fragment dialog = WaypointSaveDialogFragment.getSaveDialogFragment();
                getParentFragment().getFragmentManager().beginTransaction().add(R.id.waypoint_top_container, dialog).commit();
            }
        });
    }

}
