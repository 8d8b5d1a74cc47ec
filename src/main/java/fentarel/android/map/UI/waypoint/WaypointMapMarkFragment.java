/*
 * Shows the map-marking screen of a waypoint task and switches its settings panel and the map's
 * edit mode as the task changes. It takes the task and UI-state ViewModels from the fragment
 * tagged "waypoint_container" and the map ViewModel from the activity, then waits for the map to
 * arrive through its own onChanged. Once the map gives both a waypoint and a POI function, changes
 * to the point count, the POI or the current put type all feed one MediatorLiveData. Its observer
 * picks the edit mode and swaps the child panel between hint, waypoint settings and POI settings.
 * Root-view touches go to the POI listener first, and the back button returns to the manage
 * screen, going through a save dialog when the task was edited.
 */
package fentarel.android.map.UI.waypoint;

import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fentarel.android.map.R;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

/**
 * Implements Observer<IMap> so it can pass itself as the observer of the map LiveData; onChanged
 * below is that callback.
 */
public class WaypointMapMarkFragment extends Fragment implements Observer<IMap> {

    WaypointTaskViewModel waypointTaskViewModel;
    WaypointUIStateViewModel waypointUIStateViewModel;
    MapViewModel mapViewModel;
    /**
     * The three panels are created once per view in handleShowWhichSetting and reused on every
     * replace into detail_setting_container.
     */
    Fragment hintFragment;
    Fragment waypointSettingFragment;
    Fragment poiSettingFragment;

    /**
     * Both stay null until the map arrives, and the settings observer does nothing while either is
     * null.
     */
    IMapWaypointFunction iMapWaypointFunction;
    IMapPOIFunction iMapPOIFunction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Scoping the ViewModels to this shared parent gives every waypoint fragment that uses the
        // same tag the same task and UI-state instances.
        Fragment parentFragment = fragmentManager.findFragmentByTag("waypoint_container");
        waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
        waypointUIStateViewModel = ViewModelProviders.of(parentFragment).get(WaypointUIStateViewModel.class);
        mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        // LiveData only delivers to an owner that is at least started, so onChanged runs after
        // onViewCreated, and getView() in handleTouchEvent then has a view.
        mapViewModel.getMapLiveData().observe(this, this);

        waypointUIStateViewModel.getWhichUILiveData().setValue(WaypointUIStateViewModel.UI_WAYPOINT_PUT_POINT);
        waypointUIStateViewModel.setEnterUI(4);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waypoint_map_mark,container ,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        handleFoldButton(view);

        /**
         * 处理放置选择情况逻辑
         */
        handleShowWhichSetting(view);

        handleBackButton(view);

        handleVisibility(view);
    }

    private void handleVisibility(final View view) {
        // Camera background hides this fragment and map background shows it again; null and other
        // values leave it as it is.
        waypointUIStateViewModel.getBackgroundTypeLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer type) {
                if(type != null) {
                    if (type == WaypointUIStateViewModel.BACKGROUND_IS_CAMERA) {
                        getFragmentManager().beginTransaction().hide(WaypointMapMarkFragment.this).commit();
                    } else if (type == WaypointUIStateViewModel.BACKGROUND_IS_MAP) {
                        getFragmentManager().beginTransaction().show(WaypointMapMarkFragment.this).commit();
                    }
                }
            }
        });
    }

    private void handleBackButton(View view) {
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                // The callback is registered before the dialog is added, so that the dialog's
                // detach triggers the switch to the manage screen. It removes itself on the first
                // WaypointSaveDialogFragment detach, and with recursive false it only watches this
                // manager's own fragments.
                if(waypointTaskViewModel.isEdited()) {
                    fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentDetached(@NonNull FragmentManager fragmentManager, @NonNull Fragment f) {
                            if(f instanceof WaypointSaveDialogFragment) {
                                fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                                // commitAllowingStateLoss lets the replace go through even if the
                                // state was already saved by the time the dialog detaches.
                                fragmentManager.beginTransaction().replace(R.id.waypoint_container, new WaypointManageFragment()).commitAllowingStateLoss();
                            }
                        }
                    }, false);
                    fragmentManager.beginTransaction().add(R.id.waypoint_top_container, WaypointSaveDialogFragment.getSaveCancelDialogFragment()).commit();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.waypoint_container, new WaypointManageFragment()).commit();
                }
            }
        });
    }

    private void handleShowWhichSetting(View view) {
        hintFragment = new WaypointSettingHintFragment();
        waypointSettingFragment = new WaypointSettingFragment();
        poiSettingFragment = new WaypointPOISettingFragment();

        // Serves only as a trigger: every source sets 0, and setValue notifies observers even when
        // the value is unchanged, so each qualifying change reruns the observer. Counts other than
        // 0 and 1 do not trigger. A POI change triggers even when it is null (deleted), and a put
        // type triggers only when it is non-null.
        final MediatorLiveData<Object> data = new MediatorLiveData<>();
        data.addSource(waypointTaskViewModel.getSumNumLiveData(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer sum) {
                if(sum != null && (sum == 0 || sum == 1)) {
                    data.setValue(0);
                }
            }
        });
        data.addSource(waypointTaskViewModel.getPoiLiveData(), new Observer<POI>() {
            @Override
            public void onChanged(@Nullable POI poi) {
                data.setValue(0);
            }
        });
        data.addSource(waypointUIStateViewModel.getCurPutTypeLiveData(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer putType) {
                if(putType != null) {
                    data.setValue(0);
                }
            }
        });
        data.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {
                // Triggers that arrive before the map are dropped; onChanged(IMap) re-sets the put
                // type so this runs once both functions exist.
                if(iMapPOIFunction != null && iMapWaypointFunction != null) {
                    // Any put type other than CUR_PUT_POI, including null and CUR_DRAW_LINE, takes
                    // the waypoint branch. Example: with POI mode and no POI the hint stays; with
                    // waypoint mode and a count of 3 the waypoint panel is shown.
                    Fragment settingFragment = hintFragment;
                    Integer curPutType = waypointUIStateViewModel.getCurPutTypeLiveData().getValue();
                    if (curPutType != null && curPutType == WaypointUIStateViewModel.CUR_PUT_POI) {
                        // One function leaves edit mode before the other enters it, so only one is
                        // editing at a time.
                        iMapWaypointFunction.outEditMode();
                        iMapPOIFunction.inEditMode();
                        POI poi = waypointTaskViewModel.getPoiLiveData().getValue();
                        if (poi != null) {
                            settingFragment = poiSettingFragment;
                        }
                    } else {
                        iMapPOIFunction.outEditMode();
                        iMapWaypointFunction.inEditMode();
                        Integer sumNum = waypointTaskViewModel.getSumNumLiveData().getValue();
                        if (sumNum != null && sumNum > 0) {
                            settingFragment = waypointSettingFragment;
                        }
                    }
                    getChildFragmentManager().beginTransaction().replace(R.id.detail_setting_container, settingFragment).commit();
                }
            }
        });
    }

    private void handleFoldButton(View view) {
        final View unfoldSettingContainer = view.findViewById(R.id.unfold_setting_container);
        waypointUIStateViewModel.getFoldStateLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean fold) {
                // A fold of true slides the container right by the dimension's width, and false
                // brings it back to 0.
                int width = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_1);
                unfoldSettingContainer.animate().translationX(fold ? width : 0).start();
            }
        });
        view.findViewById(R.id.fold_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MutableLiveData<Boolean> liveData = waypointUIStateViewModel.getFoldStateLiveData();
                // The button only folds; nothing here sets false. An already-folded state is not
                // re-emitted.
                if(liveData.getValue() == null || !liveData.getValue()) {
                    liveData.setValue(true);
                }
            }
        });
    }

    @Override
    public void onChanged(@Nullable IMap iMap) {
        if(iMap == null) {
            return;
        }
        // Without a waypoint function the screen gives up and returns to the manage screen before
        // asking for the POI function.
        iMapWaypointFunction = iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel);
        if(iMapWaypointFunction == null) {
            getFragmentManager().beginTransaction().replace(R.id.waypoint_container, new WaypointManageFragment()).commit();
            return;
        }
        iMapWaypointFunction.inEditMode();
        iMapPOIFunction = iMap.getIAdvance().getMapPOIFunction(waypointTaskViewModel);
        iMapPOIFunction.inEditMode();
        /**
         * 观察者在绑定时，会自己触发一次数据值，
         * 故在2个模式处理中绑定好了监听器后，在此处就送出信息来触发对应其对应的监听器接口
         */
        waypointUIStateViewModel.getCurPutTypeLiveData().setValue(waypointUIStateViewModel.getCurPutTypeLiveData().getValue());
        // Runs on every new map value, and each run replaces the root view's touch listener with
        // one built from the current functions.
        handleTouchEvent();
    }

    @Override
    public void onDestroy() {
        // Leaves edit mode only for the functions that were actually obtained.
        if(iMapPOIFunction != null) iMapPOIFunction.outEditMode();
        if(iMapWaypointFunction != null) iMapWaypointFunction.outEditMode();
        super.onDestroy();
    }

    /**
     * 接管onTouch事件，只让其中一个touch listener处理，另一个touch listener滞空
     * 把touch权交给外部管理
     */
    private void handleTouchEvent() {
        final View.OnTouchListener waypointTouchListener = iMapWaypointFunction.getOnTouchListener();
        final View.OnTouchListener poiTouchListener = iMapPOIFunction.getOnTouchListener();
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Short-circuit ||: the waypoint listener sees the event only when the POI
                // listener returns false.
                return poiTouchListener.onTouch(v,event) || waypointTouchListener.onTouch(v,event);
            }
        });
    }
}
