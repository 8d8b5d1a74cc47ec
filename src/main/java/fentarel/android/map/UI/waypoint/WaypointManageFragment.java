/*
 * Lists saved waypoint tasks and lets the user select, execute, edit, delete or create one,
 * keeping the map layers in step with the selected task. It shares the task, task-list and
 * UI-state view models with sibling fragments through the fragment tagged "waypoint_container".
 * Map access comes from the activity's MapViewModel, whose map yields waypoint and POI drawing
 * functions bound to the task model. On view creation the list is built, then the repository is
 * queried and the adapter is refreshed on the main thread. Selecting a row loads that task into
 * the task model and then reloads the map, while the fold state slides the settings container and
 * the background type hides or shows this fragment.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import fentarel.android.map.R;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskListViewModel;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointManageFragment extends Fragment implements Observer<IMap> {

    RecyclerView taskListView;
    View newTaskHintView;
    TaskListAdapter taskListAdapter;

    WaypointTaskListViewModel waypointTaskListViewModel;
    WaypointTaskViewModel waypointTaskViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;
    MapViewModel mapViewModel;

    IMapWaypointFunction iMapWaypointFunction;
    IMapPOIFunction iMapPOIFunction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment parentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
        waypointTaskListViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskListViewModel.class);
        waypointUIStateViewModel = ViewModelProviders.of(parentFragment).get(WaypointUIStateViewModel.class);

        // Marks the manage UI as current; the fold strip hides its progress button for any UI
        // other than executing.
        waypointUIStateViewModel.getWhichUILiveData().setValue(WaypointUIStateViewModel.UI_WAYPOINT_MANAGE);

        mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        // The map is observed with the fragment itself as owner rather than the view lifecycle, so
        // the map functions can arrive before the view exists. onChanged below receives it.
        mapViewModel.getMapLiveData().observe(this, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_manage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        handleHintButton(rootView);
        handleFoldButton(rootView);
        handleNewTaskButton(rootView);
        // The adapter and hint view are created before the query below, because its completion
        // uses both.
        handleWaypointTaskList(rootView);
        handleQueryWaypointInfoList(rootView);
        handleVisibility(rootView);
    }

    private void handleVisibility(View rootView) {
        waypointUIStateViewModel.getBackgroundTypeLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer type) {
                if(type != null) {
                    // A camera background hides this fragment and a map background shows it; other
                    // types and null change nothing.
                    if(type == WaypointUIStateViewModel.BACKGROUND_IS_CAMERA) {
                        getFragmentManager().beginTransaction()
                            .hide(WaypointManageFragment.this)
                            .commit();
                    } else if(type == WaypointUIStateViewModel.BACKGROUND_IS_MAP) {
                        getFragmentManager().beginTransaction()
                            .show(WaypointManageFragment.this)
                            .commit();
                    }
                }
            }
        });
    }

    private void handleHintButton(View rootView) {
        View hintButton = rootView.findViewById(R.id.hint_button);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment hintFragment = null;
                try {
                    // The guide fragment is loaded by name and built with its static
                    // newInstance(boolean), hence the null receiver passed to invoke.
                    Class<?> guideFragmentClass = Class.forName("com.fentarel.android.ob.activity.fragment.WayPointGuideFragment");
                    Method newInstance = guideFragmentClass.getMethod("newInstance", boolean.class);
                    hintFragment = (Fragment) newInstance.invoke(null, true);

                    // The guide replaces whatever fills the view that holds the parent fragment's
                    // view. It uses the parent's own fragment manager, so the whole waypoint
                    // container is swapped out.
                    View parent = (View) getParentFragment().getView().getParent();
                    int id = parent.getId();
                    getParentFragment().getFragmentManager().beginTransaction().replace(id, hintFragment).commit();
                } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    // The guide fragment is looked up by reflection; nothing is shown if it is unavailable
                }
            }
        });
    }

    private void handleQueryWaypointInfoList(View rootView) {
        waypointTaskListViewModel.initWaypointRepository(getContext());
        // The completion may come from another thread, so the refresh is posted to rootView to run
        // on the main thread.
        waypointTaskListViewModel.queryTaskInfoList(new Runnable() {
            @Override
            public void run() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        taskListAdapter.notifyDataSetChanged();
                        handleShowNewTaskHintView();
                    }
                });
            }
        });
    }

    private void testCode() {
        for(int i = 0; i < 10; ++i) {
            waypointTaskListViewModel.getTaskNameList().add("Waypoint Task " + i);
            waypointTaskListViewModel.getTaskTimeList().add(System.currentTimeMillis());
        }
        taskListAdapter.notifyDataSetChanged();
    }

    private void handleFoldButton(View rootView) {
        View unfoldSettingContainer = rootView.findViewById(R.id.unfold_setting_container);
        waypointUIStateViewModel.getFoldStateLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean fold) {
                // When folded, the settings container slides right by its width; when unfolded, it
                // returns to 0. These offsets are the reverse of the fold strip's.
                int width = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_1);
                unfoldSettingContainer.animate().translationX(fold?width:0).start();
            }
        });
        View foldButton = rootView.findViewById(R.id.fold_button);
        foldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MutableLiveData<Boolean> foldStateLiveData = waypointUIStateViewModel.getFoldStateLiveData();
                // Sets true only when the state is unset or false, so repeated clicks do not
                // re-run the fold animations.
                if(foldStateLiveData.getValue() == null || !foldStateLiveData.getValue()) {
                    foldStateLiveData.setValue(true);
                }
            }
        });
    }

    private void handleWaypointTaskList(View rootView) {
        newTaskHintView = rootView.findViewById(R.id.new_task_hint);
        
        taskListView = (RecyclerView) rootView.findViewById(R.id.waypoint_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        taskListView.setLayoutManager(layoutManager);
        taskListView.setHasFixedSize(false);
        taskListAdapter = new TaskListAdapter();
        taskListView.setAdapter(taskListAdapter);
    }

    private void handleNewTaskButton(View rootView) {
        View newTaskButton = rootView.findViewById(R.id.new_task_button);
        newTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task model and map layers are emptied first so the mark fragment opens on a
                // new task instead of the last selected one.
                waypointTaskViewModel.clear();
                clearMap();
                getFragmentManager().beginTransaction()
                        .replace(R.id.waypoint_container, new WaypointMapMarkFragment())
                        .commit();
            }
        });
    }

    private void handleShowNewTaskHintView() {
        int size = taskListAdapter.getItemCount();
        // The hint shows only when the list has no rows.
        int visibility = size == 0? View.VISIBLE : View.GONE;
        newTaskHintView.setVisibility(visibility);

        // Restores the selection of the task already held in the task model; for example, a UUID
        // found at index 3 selects row 3. If that task is not in the list, the map is cleared
        // instead.
        int index = waypointTaskListViewModel.getTaskUUIDList().indexOf(waypointTaskViewModel.getUuid());
        if(index > -1) {
            taskListAdapter.selectItem(index);
        } else {
            clearMap();
        }
    }

    @Override
    public void onChanged(@Nullable IMap iMap) {
        if(iMap != null) {
            iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
            iMapPOIFunction = iMap.getIAdvance().getMapPOIFunction(waypointTaskViewModel);
            // Setting the put type to its own current value makes its observers run again now that
            // the map functions exist.
            waypointUIStateViewModel.getCurPutTypeLiveData().setValue(waypointUIStateViewModel.getCurPutTypeLiveData().getValue());
        }
    }

    private void clearMap() {
        // The null checks cover the time before the map has been delivered.
        if(iMapWaypointFunction != null) {
            iMapWaypointFunction.clear();
        }
        if(iMapPOIFunction != null) {
            iMapPOIFunction.clear();
        }
    }

    private void refreshMap() {
        // Without a view there is nothing to post to, so nothing is reloaded.
        if(getView() == null)
            return;

        // Posted so that loading runs on the main thread after the query callback. The edited flag
        // is reset last so the freshly loaded task counts as unedited.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if(iMapWaypointFunction != null) {
                    iMapWaypointFunction.loadAllWaypoint();
                }
                if(iMapPOIFunction != null) {
                    iMapPOIFunction.loadAllPOI();
                }
                waypointTaskViewModel.setEdited(false);
            }
        });
    }
    
    private class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Position of the row showing its menu, or -1 when none is selected.
         */
        int selectedIndex = -1;
        /**
         * Formats each task time as year-month-day followed by 24-hour hour:minute.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new TaskInfoViewHolder(layoutInflater.inflate(R.layout.item_waypoint_task_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Rows are read from parallel name and time lists by position. A position beyond the
            // name list binds nothing and leaves the holder's old contents.
            if(waypointTaskListViewModel == null) {
                return;
            }
            if(waypointTaskListViewModel.getTaskNameList().size() <= position) {
                return;
            }

            String name = waypointTaskListViewModel.getTaskNameList().get(position);
            long time = waypointTaskListViewModel.getTaskTimeList().get(position);

            TaskInfoViewHolder taskInfoViewHolder = (TaskInfoViewHolder) holder;
            taskInfoViewHolder.nameText.setText(name);
            taskInfoViewHolder.timeText.setText(sdf.format(new Date(time)));
            // Only the selected row shows its menu and selected state. Every other row is reset,
            // because recycled holders keep their old state.
            if(selectedIndex == position) {
                taskInfoViewHolder.menuContainer.setVisibility(View.VISIBLE);
                taskInfoViewHolder.infoContainer.setSelected(true);
            } else {
                taskInfoViewHolder.menuContainer.setVisibility(View.GONE);
                taskInfoViewHolder.infoContainer.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the task-list model rather than the name list, which is why
            // binding checks the position against the names.
            return waypointTaskListViewModel.size();
        }

        void selectItem(int index) {
            selectedIndex = index;
            notifyItemChanged(index);
        }

        class TaskInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameText;
            TextView timeText;
            View infoContainer;
            View exeButton;
            View editButton;
            View delButton;
            View menuContainer;

            public TaskInfoViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.task_name_text);
                timeText = (TextView) itemView.findViewById(R.id.task_time_text);
                infoContainer = itemView.findViewById(R.id.task_info_container);
                infoContainer.setOnClickListener(this);

                exeButton = itemView.findViewById(R.id.waypoint_menu_execute_button);
                exeButton.setOnClickListener(this);

                editButton = itemView.findViewById(R.id.waypoint_menu_edit_button);
                editButton.setOnClickListener(this);

                delButton = itemView.findViewById(R.id.waypoint_menu_del_button);
                delButton.setOnClickListener(this);

                menuContainer = itemView.findViewById(R.id.task_menu_container);
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                // NO_POSITION means the row is being removed or is not yet laid out, so the click
                // is ignored.
                int currentIndex = getAdapterPosition();
                if(currentIndex == RecyclerView.NO_POSITION) {
                    return;
                }
                // The UUID is read before any removal so it still names the clicked task.
                String uuid = waypointTaskListViewModel.getTaskUUIDList().get(currentIndex);
                if(id == R.id.task_info_container) {
                    // Tapping a new row selects it, rebinds the old one and loads its task into
                    // the task model, reloading the map when loading completes. Tapping the
                    // selected row again deselects it and clears the map. For example, with row 2
                    // selected, tapping 5 rebinds rows 2 and 5; tapping 5 again sets -1.
                    int lastIndex = selectedIndex;
                    if(currentIndex != lastIndex) {
                        selectedIndex = currentIndex;
                        taskListAdapter.notifyItemChanged(lastIndex);
                        waypointTaskListViewModel.queryWaypointTask(uuid, waypointTaskViewModel, new Runnable() {
                            @Override
                            public void run() {
                                refreshMap();
                            }
                        });
                    } else {
                        selectedIndex = -1;
                        clearMap();
                    }
                    taskListAdapter.notifyItemChanged(currentIndex);
                } else if(id == R.id.waypoint_menu_execute_button) {
                    // Execution requires the task model to pass canExecute; otherwise a warning
                    // from the string resources is shown and nothing else changes.
                    if(waypointTaskViewModel.canExecute()) {
                        // The enter-UI value is set before the execute settings dialog is shown.
                        waypointUIStateViewModel.setEnterUI(1);

                        new WaypointExecuteSettingFragment().show(getFragmentManager(), "");
                    } else {
                        WaypointCommandAdapter.getIWaypointCommand().warningText(0, getResources().getString(R.string.warning_text_waypoint_task_minimum_count));
                    }
                } else if(id == R.id.waypoint_menu_edit_button) {
                    // Unlike the new-task button, this does not clear the task model or map, so
                    // the mark fragment opens with the task currently loaded.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.waypoint_container, new WaypointMapMarkFragment())
                            .commit();
                } else if(id == R.id.waypoint_menu_del_button){
                    // Selection is reset and the row is removed from both the model and the
                    // adapter before the hint and selection are recomputed. delWaypointTask then
                    // deletes this row's task; the current task model is cleared along with the map.
                    selectedIndex = -1;
                    waypointTaskListViewModel.remove(currentIndex);
                    taskListAdapter.notifyItemRemoved(currentIndex);
                    handleShowNewTaskHintView();

                    // No completion callback is given, so nothing here waits for the deletion to
                    // finish.
                    waypointTaskListViewModel.delWaypointTask(uuid, null);
                    waypointTaskViewModel.clear();
                    clearMap();
                }
            }
        }
    }
}
