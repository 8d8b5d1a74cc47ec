/*
 * Hosts the waypoint flow: it picks the first child screen from its arguments, owns the waypoint
 * ViewModels that child fragments reach by looking this container up by tag, and drives exit. In
 * onCreate it watches the activity's MapViewModel, obtains the map's waypoint and POI functions
 * whenever a map arrives, and maps the minify flag to a background type. onViewCreated wires the
 * exit button, the child screen, the command-state overlay and the touch-intercept view to that
 * state. Exit may first show a save dialog and then send an exit command, and the container
 * removes itself only after the matching child fragment detaches. The map functions are turned off
 * in onDestroy.
 */
package fentarel.android.map.UI.waypoint;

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
import android.widget.FrameLayout;

import fentarel.android.map.R;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskListViewModel;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

/**
 *
 * This is the container of Waypoint Feature.
 * It manages the fragments which in the waypoint flow.
 * So, two functions:
 * (exit waypoint fragment) is in this container fragment.
 * (turn on/off waypoint in map.   manage the MapViewModel. )
 */
public class WaypointContainerFragment extends Fragment {

    /**
     * Argument key whose value picks the first child: FRAGMENT_EDIT opens the map-mark screen, and
     * FRAGMENT_MANAGE or any other value opens the manage screen.
     */
    public static final String FRAGMENT = "fragment";
    public static final int FRAGMENT_MANAGE = 2;
    public static final int FRAGMENT_EDIT = 1;

    /**
     * Tag that sibling waypoint fragments use with the activity's support fragment manager to find
     * this container and share its ViewModels, so the container must be added under this tag
     * before they are created.
     */
    public static final String WAYPOINT_CONTAINER = "waypoint_container";

    /**
     * Stores the choice in the arguments Bundle rather than a field, because arguments are kept
     * when the framework recreates the fragment.
     */
    public static Fragment enterWaypointManageFragment(){
        Fragment fragment = new WaypointContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FRAGMENT, FRAGMENT_MANAGE);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the manage factory, but the stored choice makes handleShowWhichFragment open
     * WaypointMapMarkFragment.
     */
    public static Fragment enterWaypointEditFragment(){
        Fragment fragment = new WaypointContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FRAGMENT, FRAGMENT_EDIT);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Scoped to this fragment, so these outlive any single child screen and are the instances
     * children get through the tag lookup.
     */
    WaypointUIStateViewModel waypointUIStateViewModel;
    WaypointTaskViewModel waypointTaskViewModel;
    WaypointTaskListViewModel waypointTaskListViewModel;

    /**
     * Taken from the activity scope, so map and minify state come from the activity rather than
     * from this container.
     */
    MapViewModel mapViewModel;

    /**
     * Set only once a non-null map has arrived, and null until then, which is why onDestroy checks
     * them before turning them off.
     */
    IMapPOIFunction iMapPOIFunction;
    IMapWaypointFunction iMapWaypointFunction;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        waypointUIStateViewModel = ViewModelProviders.of(this).get(WaypointUIStateViewModel.class);
        waypointTaskViewModel = ViewModelProviders.of(this).get(WaypointTaskViewModel.class);
        waypointTaskListViewModel = ViewModelProviders.of(this).get(WaypointTaskListViewModel.class);

        mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        mapViewModel.getMapLiveData().observe(this, new Observer<IMap>() {
            @Override
            public void onChanged(@Nullable IMap iMap) {
                // Each new non-null map replaces both functions, and both are built around
                // waypointTaskViewModel; the current put type is then written back unchanged so
                // its observers run again after the functions exist.
                if(iMap != null){
                    //init

                    iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);

                    iMapPOIFunction = iMap.getIAdvance().getMapPOIFunction(waypointTaskViewModel);
                    //re-select the option.
                    waypointUIStateViewModel.getCurPutTypeLiveData().setValue(waypointUIStateViewModel.getCurPutTypeLiveData().getValue());
                }

            }
        });
        // A null minify value leaves the background type as it was.
        mapViewModel.getMinifyLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if(aBoolean != null){
                    // minified map: background type 1, otherwise 0
                    if(aBoolean){
                        waypointUIStateViewModel.getBackgroundTypeLiveData().setValue(WaypointUIStateViewModel.BACKGROUND_IS_CAMERA);
                    }else{
                        waypointUIStateViewModel.getBackgroundTypeLiveData().setValue(WaypointUIStateViewModel.BACKGROUND_IS_MAP);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_container,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The observers are set up on every view creation, the child fragment only when none was
        // restored. LiveData hands the latest background and command state to the new observers.
        handleExitButton(view);
        // Runs after handleExitButton, which reads sibling views from the activity layout to place
        // the exit button.
        handleShowWhichFragment(view);
        handleCommandState(view);
        handleInterceptView(view);

    }

    private void handleInterceptView(final View view) {
        waypointUIStateViewModel.getBackgroundTypeLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                // Only a background type of exactly 0 makes the view clickable, and a clickable
                // view consumes the touches it receives; null or any other value lets them pass.
                boolean isEnable = Integer.valueOf(0).equals(integer);
                View interceptView = view.findViewById(R.id.intercept_view);
                interceptView.setClickable(isEnable);
            }
        });
    }

    private void handleCommandState(View view) {
        waypointUIStateViewModel.getCommandStateLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                if(integer!=null){
                    // Every value of 1 adds a fresh WaypointCommandStateFragment on the top
                    // container, and other values are ignored here; 1 is set before each command
                    // is sent, here and in the execute-setting dialog.
                    if(integer == 1){
                        //showCommand state to Screen
                        getChildFragmentManager().beginTransaction().add(R.id.waypoint_top_container, new WaypointCommandStateFragment()).commit();
                    }

                }
            }
        });
    }

    private void handleShowWhichFragment(View view) {
        // Missing arguments fall back to the manage screen, the same as an unknown value.
        int whichFragment = FRAGMENT_MANAGE;
        if(getArguments()!=null){
            whichFragment = getArguments().getInt(FRAGMENT,FRAGMENT_MANAGE);
        }
        Fragment fragment = null;
        switch (whichFragment){
            case FRAGMENT_EDIT:
                fragment = new WaypointMapMarkFragment();
                break;
            default:
                fragment = new WaypointManageFragment();
                break;
        }
        // A child is added only when the slot is empty, so after recreation the restored child
        // stays and the instance built above is dropped.
        if(getChildFragmentManager().findFragmentById(R.id.waypoint_container) == null){
            getChildFragmentManager().beginTransaction().add(R.id.waypoint_container, fragment).commit();
        }

    }

    private void handleExitButton(final View containerView) {
        final View exitButton = containerView.findViewById(R.id.exit_button);

        // The menu is searched by tag in the whole activity content view, and the margin is
        // adjusted only if it is found.
        final View advanceFunctionMenu = getActivity().findViewById(android.R.id.content)
                .findViewWithTag("advance_function_menu");

        if(advanceFunctionMenu != null){
            final FrameLayout.LayoutParams exitBtnLayoutParams = (FrameLayout.LayoutParams) exitButton.getLayoutParams();
            // Menu Y minus half its height minus half its width, truncated to int: with Y 800,
            // height 100 and width 60 this gives 800 - 50 - 30 = 720 px bottom margin.
            int margin = (int) (advanceFunctionMenu.getY() - advanceFunctionMenu.getHeight()/2f - advanceFunctionMenu.getWidth()/2f);
            exitBtnLayoutParams.bottomMargin = margin;
            exitButton.setLayoutParams(exitBtnLayoutParams);
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable exitAction = new Runnable() {
                    @Override
                    public void run() {
                        // When the UI state is 2 an exit command is sent first, and otherwise the
                        // container is removed at once with no command.
                        if(Integer.valueOf(2).equals(waypointUIStateViewModel.getWhichUILiveData().getValue())){
                            waypointUIStateViewModel.getCommandStateLiveData().setValue(1);
                            WaypointCommandAdapter.getIWaypointCommand().exitWaypointMode(new IWaypointCommand.Callback<Boolean>() {
                                @Override
                                public void onResult(Boolean aBoolean) {
                                    if(Boolean.valueOf(true).equals(aBoolean)){

                                        // Registered before 2 is posted so the command-state
                                        // fragment's detach cannot be missed, and it unregisters
                                        // itself so the container is removed only once.
                                        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                                            @Override
                                            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                                                if(f instanceof WaypointCommandStateFragment){
                                                    fm.unregisterFragmentLifecycleCallbacks(this);
                                                    // commitAllowingStateLoss lets the removal go
                                                    // through even if the detach arrives after the state
                                                    // has been saved.
                                                    getFragmentManager().beginTransaction().remove(WaypointContainerFragment.this).commitAllowingStateLoss();
                                                }
                                            }
                                        },false);

                                        // postValue, unlike setValue, can be called from any
                                        // thread, so the result works whichever thread the command
                                        // callback runs on.
                                        waypointUIStateViewModel.getCommandStateLiveData().postValue(2);
                                    }else{

                                        // On failure the container stays, and only the command
                                        // state reports 3.
                                        waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                                    }
                                }
                            });
                        }
                        else{
                            getFragmentManager().beginTransaction().remove(WaypointContainerFragment.this)
                                    .commit();
                        }
                    }
                };

                // With unsaved edits the save dialog is shown first. Exit runs when that dialog
                // detaches, whichever way it closes, unless this container is being torn down.
                if(waypointTaskViewModel.isEdited()){
                    getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            if(f instanceof WaypointSaveDialogFragment){
                                fm.unregisterFragmentLifecycleCallbacks(this);
                                if(!fm.isDestroyed()){
                                    exitAction.run();
                                }
                            }
                        }
                    },false);
                    // The dialog goes on the top container, and its detach is what triggers the
                    // exit registered above.
                    getChildFragmentManager().beginTransaction().add(R.id.waypoint_top_container,WaypointSaveDialogFragment.getSaveExitDialogFragment()).commit();
                }else
                    exitAction.run();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Map functions are turned off before super.onDestroy, and only those that were obtained
        // from a map.
        if(iMapWaypointFunction != null){
            iMapWaypointFunction.turnOff();
        }
        if(iMapPOIFunction != null){
            iMapPOIFunction.turnOff();
        }
        super.onDestroy();
    }

}
