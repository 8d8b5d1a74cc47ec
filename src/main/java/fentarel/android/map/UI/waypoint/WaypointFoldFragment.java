/*
 * Shows a narrow side strip with an unfold button and, while a waypoint task is executing, a
 * progress button that starts, pauses or sends back the task. It shares WaypointTaskViewModel and
 * WaypointUIStateViewModel with sibling fragments through the fragment tagged
 * "waypoint_container". Fold-state and which-UI changes made elsewhere therefore move this strip
 * too. The progress button's image level mirrors the progress-button state LiveData, and a click
 * reads that level back to choose a command. The command's callback then updates both the command
 * state and the progress state.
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
import android.widget.ImageView;

import fentarel.android.map.R;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointFoldFragment extends Fragment {

    WaypointTaskViewModel waypointTaskViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;

    ImageView progressButton;
    int translationX;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view models are scoped to the container fragment rather than to this one, so every
        // fragment that looks them up under that tag gets the same instances. A fragment with that
        // tag must already be in the activity's fragment manager when this one is created.
        Fragment parentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
        waypointUIStateViewModel = ViewModelProviders.of(parentFragment).get(WaypointUIStateViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_fold, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initView runs before progressButton is looked up. Its observer touches progressButton
        // only when LiveData delivers, which happens once the view lifecycle is started, after all
        // three handlers have run.
        initView(view);
        handleProgressButton(view);
        handleUnfoldButton(view);
    }

    private void handleProgressButton(View rootView) {
        progressButton = rootView.findViewById(R.id.progress_button);

        waypointTaskViewModel.getBackDataTaskStateLiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer state) {
                // Only a back-data task state of 1 changes the button; other values, including
                // null, leave the current progress state as it is.
                if(Integer.valueOf(1).equals(state)) {
                    waypointUIStateViewModel.getProgressButtonStateLiveData().setValue(WaypointUIStateViewModel.PROGRESS_STATE_WAIT_BACK);
                }
            }
        });

        waypointUIStateViewModel.getProgressButtonStateLiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer state) {
                if(state != null) {
                    // The click handler reads this image level back, so the level is the button's
                    // working state and not just its look.
                    progressButton.setImageLevel(state);
                }

            }
        });

        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // postValue is used below so the result can arrive off the main thread.
                IWaypointCommand.Callback backCallback = new IWaypointCommand.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean aBoolean) {
                        if(Boolean.valueOf(true).equals(aBoolean)) {
                            waypointUIStateViewModel.getCommandStateLiveData().postValue(2);
                            Integer value = waypointUIStateViewModel.getProgressButtonStateLiveData().getValue();
                            if(value != null) {
                                // From level 0 or 2 the next state is 1. From 1, or any other
                                // value, it becomes 0 when the back-data direction is 0 and 2
                                // otherwise. For example, state 1 with direction 3 gives 2. A null
                                // current state leaves the button untouched.
                                int state = 1;
                                if(value != 0 && value != 2) {
                                    state = Integer.valueOf(0).equals(waypointTaskViewModel.getBackDataDirectionLiveData().getValue())?0:2;
                                }
                                waypointUIStateViewModel.getProgressButtonStateLiveData().postValue(state);
                            }
                        } else {
                            waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                        }
                    }
                };

                // Command state 1 is set synchronously before the command is issued; the callback
                // later moves it to 2 on success or 3 on failure.
                waypointUIStateViewModel.getCommandStateLiveData().setValue(1);

                // Level 0 starts the task, passing whether the POI list has entries; level 1
                // pauses it and level 2 sends it back. Any other level issues no command, although
                // command state 1 has already been set.
                int progressButtonState = progressButton.getDrawable().getLevel();
                if(progressButtonState == 0) {
                    WaypointCommandAdapter.getIWaypointCommand().startWaypointTask(backCallback, !waypointTaskViewModel.getPOIList().isEmpty());
                } else if(progressButtonState == 1) {
                    WaypointCommandAdapter.getIWaypointCommand().pauseWaypointTask(backCallback);
                } else if(progressButtonState == 2) {
                    WaypointCommandAdapter.getIWaypointCommand().backWaypointTask(backCallback);
                }
            }
        });
    }

    private void handleUnfoldButton(View rootView) {
        View unfoldButton = rootView.findViewById(R.id.unfold_button);
        unfoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MutableLiveData<Boolean> foldStateLiveData = waypointUIStateViewModel.getFoldStateLiveData();
                // Only a folded or unset state is changed, so a click while already unfolded does
                // not notify the fold observers again.
                if(foldStateLiveData.getValue() == null || foldStateLiveData.getValue()) {
                    foldStateLiveData.setValue(false);
                }
            }
        });
    }

    private void initView(View rootView) {
        waypointUIStateViewModel.getWhichUILiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer whichUI) {
                // The width is reset on every change so the progress width is not added twice. For
                // example, the executing UI uses the unfold width plus the progress width, while
                // other UIs use the unfold width alone and hide the progress button.
                translationX = getResources().getDimensionPixelOffset(R.dimen.fold_fragment_unfold_button_width);

                if(whichUI != null && whichUI == WaypointUIStateViewModel.UI_WAYPOINT_EXECUTING) {
                    translationX += getResources().getDimensionPixelOffset(R.dimen.fold_fragment_progress_button_width);
                    progressButton.setVisibility(View.VISIBLE);
                } else {
                    progressButton.setVisibility(View.GONE);
                }

                // Applied without animation, so the strip jumps to the offset for the new UI: 0
                // when folded and translationX otherwise, with an unset fold state counting as
                // unfolded.
                rootView.setTranslationX(Boolean.TRUE.equals(waypointUIStateViewModel.getFoldStateLiveData().getValue()) ? 0 : translationX);
            }
        });

        waypointUIStateViewModel.getFoldStateLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean fold) {
                // Animates to the offset last computed by the which-UI observer, so a fold change
                // uses the width for the current UI.
                rootView.animate().translationX(fold?0:translationX).start();
            }
        });
    }
}
