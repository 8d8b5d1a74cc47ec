/*
 * Shows a name prompt for the shared waypoint task and saves the task under that name. The prompt
 * is added into a container. The mode stored in its arguments sets the button labels and what
 * cancel does. Task, list and UI-state view models come from the fragment tagged
 * "waypoint_container", so sibling fragments see the same task. The map comes from the activity's
 * MapViewModel. While the user types, leading spaces are stripped and the name is checked against
 * existing names and a 1–20 length limit. OK writes the name, starts a save and waits briefly
 * before removing itself; some cancel paths reload the stored task and redraw the map.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.TextWatcherAdapter;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.WaypointTaskListViewModel;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointSaveDialogFragment extends Fragment implements Observer<IMap> {

    /**
     * Argument key under which each factory method stores its mode; handleDialogMode reads it
     * back.
     */
    private static final String DIALOG_MODE = "dialog_mode";
    private static final int MODE_SAVE_DIALOG = 0;
    private static final int MODE_SAVE_EXIT_DIALOG = 1;
    private static final int MODE_SAVE_EXECUTE_DIALOG = 2;
    /**
     * This mode has no labels of its own, so it gets the plain ok/cancel texts. Its cancel takes
     * the same re-query path as the exit mode.
     */
    public static final int MODE_SAVE_CANCEL_EVENT_DIALOG = 3;

    EditText editText;
    WaypointTaskViewModel waypointTaskViewModel;
    WaypointTaskListViewModel waypointTaskListViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;
    MapViewModel mapViewModel;
    /**
     * The task name when the view was built. It serves as the hint and lets OK skip rewriting an
     * unchanged name.
     */
    String oldTaskName;
    /**
     * Cursor position taken after each edit, lowered once for every stripped leading space, and
     * restored after the text is rewritten.
     */
    int lastSelection;
    /**
     * Kept so checkTaskNameValid can detach this watcher while it rewrites the text.
     */
    TextWatcherAdapter textWatcherAdapter;
    boolean taskNameValid = true;
    int mode = MODE_SAVE_DIALOG;
    IMapWaypointFunction iMapWaypointFunction;
    IMapPOIFunction iMapPOIFunction;

    /**
     * The four factory methods differ only in the mode they put into the arguments.
     */
    public static Fragment getSaveDialogFragment() {

        Bundle args = new Bundle();
        args.putInt(DIALOG_MODE,MODE_SAVE_DIALOG);
        Fragment fragment = new WaypointSaveDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getSaveExitDialogFragment() {

        Bundle args = new Bundle();
        args.putInt(DIALOG_MODE,MODE_SAVE_EXIT_DIALOG);
        Fragment fragment = new WaypointSaveDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getSaveExecuteDialogFragment() {

        Bundle args = new Bundle();
        args.putInt(DIALOG_MODE,MODE_SAVE_EXECUTE_DIALOG);
        Fragment fragment = new WaypointSaveDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getSaveCancelDialogFragment() {

        Bundle args = new Bundle();
        args.putInt(DIALOG_MODE,MODE_SAVE_CANCEL_EVENT_DIALOG);
        Fragment fragment = new WaypointSaveDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view models are taken from the fragment tagged "waypoint_container", so that
        // fragment must already be in the activity's manager when this one is created.
        Fragment waypointContainerFragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(waypointContainerFragment).get(WaypointTaskViewModel.class);
        waypointUIStateViewModel = ViewModelProviders.of(waypointContainerFragment).get(WaypointUIStateViewModel.class);
        waypointTaskListViewModel = ViewModelProviders.of(waypointContainerFragment).get(WaypointTaskListViewModel.class);
        mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        // Observed with this fragment's lifecycle; onChanged caches the map's waypoint and POI
        // functions for later redraws.
        mapViewModel.getMapLiveData().observe(this,this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_save_dialog,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The mode is read first because the cancel and OK handlers use it for their labels.
        handleDialogMode(view);
        handleCancelButton(view);
        handleOKButton(view);
        handleEditText(view);
        handleClearButton(view);
    }

    private void handleDialogMode(View view) {
        Bundle bundle = getArguments();
        // With no arguments the plain save mode is used. getInt also gives 0, the same mode, when
        // the key is absent.
        mode = bundle==null?MODE_SAVE_DIALOG:bundle.getInt(DIALOG_MODE);
    }

    private void handleClearButton(View view) {
        View clearButton = view.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the watcher, so the empty name fails the length check and OK
                // stays inert until text is entered.
                editText.setText("");
            }
        });
    }

    private void handleEditText(View view) {
        editText = view.findViewById(R.id.editText);
        final TextView hintTextView = view.findViewById(R.id.hint_textView);
        oldTaskName = waypointTaskViewModel.getTaskNameLiveData().getValue();
        editText.setHint(oldTaskName);
        // The text is set before the watcher is attached, so the starting name is not validated
        // and taskNameValid keeps its initial true.
        editText.setText(oldTaskName);
        editText.addTextChangedListener(textWatcherAdapter = new TextWatcherAdapter(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastSelection = editText.getSelectionStart();
                checkTaskNameValid(trimFirstSpace(s),hintTextView);

            }
        });

    }

    private void handleOKButton(View view) {
        TextView ok = view.findViewById(R.id.ok);
        ok.setText(getOKButtonText(mode));
        ok.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the typed name is a duplicate or out of the length range.
                if (taskNameValid == false) return;
                String taskName = editText.getText().toString();
                // The name LiveData is only set when the text differs, which spares its observers
                // a repeat value.
                if (taskName.equals(oldTaskName) == false) {
                    waypointTaskViewModel.getTaskNameLiveData().setValue(taskName);
                }
                waypointTaskViewModel.setEdited(false);
                // The adding flag is raised before the save, and the loop below waits for it to
                // fall.
                waypointTaskListViewModel.setAddingState(true);
                waypointTaskListViewModel.saveWaypointTask(waypointTaskViewModel,null);
                // wait up to about one second for the save to finish
                int count = 100;
                // At most 100 waits of 10 ms, about one second, on the click thread; the loop ends
                // early once the flag drops. The flag is then cleared anyway, so a save that is
                // still running does not leave it raised.
                while (waypointTaskListViewModel.getAddingState() == true && count > 0) {
                    count--;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                waypointTaskListViewModel.setAddingState(false);
                dismiss();
            }
        });
    }

    private void handleCancelButton(View view) {
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setText(getCancelButtonText(mode));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain save mode only closes the prompt. Execute mode also clears the edited flag
                // before closing. Every other mode reloads the task by its uuid to drop unsaved
                // edits.
                if(mode == MODE_SAVE_DIALOG) {
                    dismiss();
                    return;
                }
                if(mode == MODE_SAVE_EXECUTE_DIALOG) {
                    waypointTaskViewModel.setEdited(false);
                    dismiss();
                    return;
                }
                waypointTaskListViewModel.queryWaypointTask(waypointTaskViewModel.getUuid(), waypointTaskViewModel, new Runnable() {
                    @Override
                    public void run() {
                        // A non-null uuid means a stored task was reloaded, so the map layers are
                        // redrawn; otherwise the prompt just closes.
                        if(waypointTaskViewModel.getUuid() != null) {
                            refreshMapAndDismiss();
                        } else if (getView() != null) {
                            // The query answers on the repository thread; the transaction runs on
                            // the view's thread.
                            getView().post(WaypointSaveDialogFragment.this::dismiss);
                        }
                    }
                });
            }
        });
    }

    private void dismiss() {
        // Removes this fragment from its own manager. The resulting detach is what
        // WaypointSettingFragment waits for before opening the execute settings.
        getFragmentManager().beginTransaction().remove(WaypointSaveDialogFragment.this).commit();
    }

    private String getOKButtonText(int mode) {
        final String text;
        if(mode == MODE_SAVE_EXIT_DIALOG) {
            text = getString(R.string.waypoint_save_dialog_ok_and_exit);
        } else if(mode == MODE_SAVE_EXECUTE_DIALOG){
            text = getString(R.string.waypoint_save_dialog_ok_and_execute);
        } else {
            text = getString(R.string.ok);
        }
        return text;
    }

    private String getCancelButtonText(int mode) {
        final String text;
        if(mode == MODE_SAVE_EXIT_DIALOG) {
            text = getString(R.string.waypoint_save_dialog_cancel_and_exit);
        } else if(mode == MODE_SAVE_EXECUTE_DIALOG){
            text = getString(R.string.waypoint_save_dialog_cancel_and_execute);
        } else {
            text = getString(R.string.cancel);
        }
        return text;
    }

    /**
     * Strips leading spaces one at a time by recursion, clamping lastSelection at 0. For example,
     * "  ab" with the cursor at 4 becomes "ab" with lastSelection 2. Input without a leading space
     * is returned as is.
     */
    private CharSequence trimFirstSpace(CharSequence charSequence) {
        String str = "" + charSequence;
        if (str.startsWith(" ")) {
            lastSelection--;
            if (lastSelection < 0) lastSelection = 0;
            return trimFirstSpace(str.substring(1));
        }
        return charSequence;
    }

    private void checkTaskNameValid(CharSequence charSequence, TextView hintTextView) {
        // The watcher is detached so that rewriting the text does not re-enter onTextChanged. It
        // is then reattached and the cursor is put back.
        editText.removeTextChangedListener(textWatcherAdapter);
        editText.setText(charSequence);
        editText.addTextChangedListener(textWatcherAdapter);
        editText.setSelection(lastSelection);
        // The duplicate check is an exact string match against the list's task names.
        taskNameValid = !waypointTaskListViewModel.getTaskNameList().contains("" + charSequence);
        if (taskNameValid) {
            hintTextView.setText(R.string.drone_waypoint_same_waypoint_name_tip);
            hintTextView.setText(R.string.drone_waypoint_save_tip);
            int len = charSequence.length();
            // A name that is not a duplicate is valid only with 1 to 20 characters, so a
            // 21-character name is rejected.
            if (len<=0||len>20) {
                taskNameValid = false;
            } else {
                taskNameValid = true;
            }
        } else {
            hintTextView.setText(R.string.drone_waypoint_same_waypoint_name_tip);
        }
        // The hint is translucent white while the name is valid and red otherwise.
        hintTextView.setTextColor(Color.parseColor(taskNameValid?"#7fffffff":"#ff0000"));
    }

    @Override
    public void onChanged(@Nullable IMap iMap) {
        if(iMap != null) {
            iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
            iMapPOIFunction = iMap.getIAdvance().getMapPOIFunction(waypointTaskViewModel);
            // Re-sends the current put type to its own LiveData so that its observers run again
            // now that a map is available.
            waypointUIStateViewModel.getCurPutTypeLiveData().setValue(waypointUIStateViewModel.getCurPutTypeLiveData().getValue());
        }
    }

    private void refreshMapAndDismiss() {
        // Nothing happens once the view is gone. Otherwise the prompt closes on the view's thread,
        // then waypoints and POIs are reloaded and the edited flag is cleared.
        if (getView() == null) return;
        getView().post(new Runnable() {
            @Override
            public void run() {
                dismiss();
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
}
