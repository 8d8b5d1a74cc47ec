/*
 * Dialog for the last step before a waypoint task runs: it edits the flight speed, shows the task
 * name, and starts the task through a slide-to-start bar. Its ViewModels come from the fragment
 * tagged WAYPOINT_CONTAINER, so speed and command state are shared with the container and its
 * other screens. A full slide sends three commands in order, enter waypoint mode, then upload all
 * points, then start task, each started only after the previous one succeeds. Success switches the
 * container to the executing screen and dismisses the dialog, and any failure posts command state
 * 3 and slides the bar back to 0.
 */
package fentarel.android.map.UI.waypoint;

import android.animation.ValueAnimator;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.adapter.OnSeekBarChangeListenerAdapter;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointExecuteSettingFragment extends DialogFragment {

    WaypointTaskViewModel waypointTaskViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;

    /**
     * Runs the slider-reset runnable on the main looper from command callbacks, and is cleared in
     * onDestroyView.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Fragment_dialog_style);

        // The container must already be registered under this tag, or the ViewModels below cannot
        // be obtained from it.
        Fragment parent = getActivity().getSupportFragmentManager().findFragmentByTag(WaypointContainerFragment.WAYPOINT_CONTAINER);
        waypointTaskViewModel = ViewModelProviders.of(parent).get(WaypointTaskViewModel.class);
        waypointUIStateViewModel = ViewModelProviders.of(parent).get(WaypointUIStateViewModel.class);

        // Records that this screen is showing, and the container reads this UI state when the exit
        // button is pressed.
        waypointUIStateViewModel.getWhichUILiveData().setValue(WaypointUIStateViewModel.UI_WAYPOINT_EXECUTE_SETTING);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_execute_setting, container,false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        handleFoldButton(view);
        handleTaskName(view);
        handleFlightSpeed(view);
        handleSlideToStart(view);

        handleBackButton(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops any pending slider reset so it cannot run against a destroyed view.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void handleFoldButton(final View view) {

        final View settingContainerView = view.findViewById(R.id.unfold_setting_container);
        waypointUIStateViewModel.getFoldStateLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {

                // A true fold state shifts the setting panel right by the configured width, and
                // false moves it back to 0.
                int translationX = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_1);
                settingContainerView.animate().translationX(aBoolean ? translationX : 0).start();

            }
        });

        view.findViewById(R.id.fold_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fold button dismisses the whole dialog and does not change the fold state.
                dismiss();
            }
        });
    }

    private void handleBackButton(View view) {
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enter UI of 4 returns to the map-mark screen, and any other value returns to
                // the manage screen.
                int enterUI = waypointUIStateViewModel.getEnterUI();
                Fragment fragment = null;
                if(Integer.valueOf(4).equals(enterUI)){
                    fragment = new WaypointMapMarkFragment();
                }else{
                    fragment = new WaypointManageFragment();
                }

                if(getFragmentManager() != null)
                    getFragmentManager().beginTransaction().replace(R.id.waypoint_container, fragment).commit();
            }
        });
    }

    private void handleTaskName(View view) {
        TextView textView = view.findViewById(R.id.textView);
        // The name is read once, so later changes to it are not shown while the dialog is open.
        textView.setText(waypointTaskViewModel.getTaskNameLiveData().getValue());

    }

    private void handleSlideToStart(final View view) {
        final SeekBar seekBar = view.findViewById(R.id.slide_to_start_seekBar);

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int progress = seekBar.getProgress();

                // Slides the bar back to 0 and restores the prompt: releasing at 60 animates 60 to
                // 0 over 333 ms with deceleration.
                final Runnable toDo = new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(progress,0);
                        valueAnimator.setDuration(333).setInterpolator(new DecelerateInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                seekBar.setProgress((Integer) animation.getAnimatedValue());
                            }
                        });
                        valueAnimator.start();

                        TextView slideInfoText = view.findViewById(R.id.tv_slide_info);
                        if (slideInfoText != null && getContext() != null)
                        slideInfoText.setText(getString(
                                R.string.waypoint_exe_slide_to_start));
                    }
                };
                // Only releasing at the very end starts the task, and anything less resets at
                // once.
                if(progress == seekBar.getMax()){

                    TextView slideInfoText = view.findViewById(R.id.tv_slide_info);
                    if (slideInfoText != null && getContext() != null)
                    slideInfoText.setText(getString(R.string.str_drone_waypoint_uploading_waitting_title));

                    handleEnterWaypointMode(toDo);

                }else{
                    toDo.run();
                }
            }
        });

    }

    private void handleEnterWaypointMode(final Runnable runnable) {

        // State 1 makes the container show its command-state overlay before the first command goes
        // out.
        waypointUIStateViewModel.getCommandStateLiveData().setValue(1);

        WaypointCommandAdapter.getIWaypointCommand().enterWaypointMode(new IWaypointCommand.Callback<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                if(Boolean.valueOf(true).equals(aBoolean)){

                    IWaypointCommand.Callback<Boolean> startTaskCallback = new IWaypointCommand.Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            if(Boolean.valueOf(true).equals(aBoolean)){

                                // Success reports state 2, sets the task's back-data state to 2
                                // and the progress button to wait-pause, then swaps in the
                                // executing screen and closes this dialog.
                                waypointUIStateViewModel.getCommandStateLiveData().postValue(2);
                                waypointTaskViewModel.getBackDataTaskStateLiveData().postValue(2);
                                // go to waypoint executing fragment
                                waypointUIStateViewModel.getProgressButtonStateLiveData().postValue(WaypointUIStateViewModel.PROGRESS_STATE_WAIT_PAUSE);
                                if(getFragmentManager()!=null)
                                getFragmentManager().beginTransaction().replace(R.id.waypoint_container, new WaypointExecutingFragment()).commit();
                                WaypointExecuteSettingFragment.this.dismiss();

                            }else{
                                waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                                // A failed start posts 3 and resets the slider through the main
                                // handler.
                                mainHandler.post(runnable);
                            }

                        }
                    };

                    IWaypointCommand.Callback<Boolean> uploadAllCallback = new IWaypointCommand.Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            if(Boolean.valueOf(true).equals(aBoolean)){
                                // A non-empty POI list selects multiple mode for the start
                                // command.
                                final boolean isMultipleMode = !waypointTaskViewModel.getPOIList().isEmpty();
                                WaypointCommandAdapter.getIWaypointCommand().startWaypointTask(startTaskCallback, isMultipleMode);
                            }else{
                                waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                                mainHandler.post(runnable);
                            }
                        }
                    };
                    // synchronize the data
                    WaypointCommandAdapter.getIWaypointCommand().uploadAllPoints(uploadAllCallback, waypointTaskViewModel);
                }else{
                    // Enter failure resets the slider and posts 3, the same as the later failures.
                    mainHandler.post(runnable);
                    waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                }
            }
        },waypointTaskViewModel.getFlightSpeed(),waypointTaskViewModel.getLineType());
    }

    private void handleFlightSpeed(final View view) {

        final SeekBar speedSeekBar = view.findViewById(R.id.speed_seekBar);
        final TextView currentSpeedText = view.findViewById(R.id.current_speed_text);
        final TextView minSpeedText = view.findViewById(R.id.min_speed_text);
        final TextView maxSpeedText = view.findViewById(R.id.max_speed_text);
        // The current-speed label starts at the minimum speed, the value progress 0 stands for, so
        // it is right even if the later setProgress leaves progress at 0 and fires no change.
        maxSpeedText.setText(WaypointTaskViewModel.getMinFlightSpeed()+"");
        minSpeedText.setText(R.string.drone_waypoint_flight_speed_title);
        // One step is 0.1 speed units: with min 1 and max 10 this is 100 - 10 = 90 steps, and the
        // int cast drops any fraction.
        int max = (int) (WaypointTaskViewModel.getMaxFlightSpeed() * 10 - WaypointTaskViewModel.getMinFlightSpeed()*10);
        speedSeekBar.setMax(max);

        speedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label changes; progress 35 with min 1 shows 4.5.
                float curSpeed = progress / 10f + WaypointTaskViewModel.getMinFlightSpeed();
                maxSpeedText.setText(curSpeed + "");

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                float curSpeed = progress / 10f + WaypointTaskViewModel.getMinFlightSpeed();
                // The speed is stored in the ViewModel only on release, and the enter command
                // reads it from there.
                waypointTaskViewModel.setFlightSpeed(curSpeed);

            }
        });

        // This is the inverse of the mapping, rounded to the nearest step: speed 4.56 with min 1
        // gives 36. It is set after the listener is installed, so a changed progress also updates
        // the label.
        int initSpeedProgress = Math.round((waypointTaskViewModel.getFlightSpeed() - WaypointTaskViewModel.getMinFlightSpeed()) * 10);
        speedSeekBar.setProgress(initSpeedProgress);
    }


}
