/*
 * Hosts one map provider view, chosen at construction, and exposes it through IMap. Its base API
 * is wrapped so that calls made before the provider finishes loading are queued and replayed
 * later. The constructor reads a private preferences file and picks a provider from debug flags, a
 * stored preference or the presence of three installed packages. It adds that provider as the only
 * child and starts a background thread that polls until the provider reports loaded, then posts
 * the replay to the UI thread. Touches are reported to the provider as user gestures, size changes
 * toggle mini mode, and camera changes rotate an optional compass view.
 */
package fentarel.android.map;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import fentarel.android.map.adapter.OnCameraChangeListenerAdapter;
import fentarel.android.map.amap.AMapView;
import fentarel.android.map.debug.DebugFlag;
import fentarel.android.map.gmap.GMapUtils;
import fentarel.android.map.gmap.GMapView;
import fentarel.android.map.gmapweb.GMapWebView;
import fentarel.android.map.sdk.IAdvance;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IEvent;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.utils.PackageUtils;

public class MapView extends FrameLayout implements IMap {

    /**
     * Receives true or false on every size change; replacing it through setMinifyLiveData means
     * later size changes publish to the new instance only.
     */
    private MutableLiveData<Boolean> minifyLiveData = new MutableLiveData<>();

    private IMap iMap;
    /**
     * Single facade instance handed out by getIBase; every queued call for the provider's base
     * lives in delayTasks until the map loads.
     */
    private IBaseDelay iBaseDelay = new IBaseDelay();
    /**
     * Replayed in insertion order; nothing here drops or merges entries, so repeated calls before
     * loading are all kept.
     */
    private List<Runnable> delayTasks = new ArrayList<>(10);

    private SharedPreferences sharedPreferences;

    private View compassView;
    /**
     * Guards against adding a second camera listener when the view is detached and attached again,
     * because onDetachedFromWindow never removes it.
     */
    private boolean cameraListenerAdded;

    /**
     * Observes gestures without consuming them: each override reports the gesture and then returns
     * the SimpleOnGestureListener default.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        void end() {
            // Requires the provider's base object to implement IEvent; otherwise the cast throws
            // ClassCastException. The null check covers gestures arriving before choiceMapType has
            // set iMap.
            if (iMap != null)
                IEvent.class.cast(iMap.getIBase()).userGesture();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            end();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            end();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            end();
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    /**
     * Field initializers run after the FrameLayout super constructor, so getContext() already
     * returns the constructor's context here.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must come before choiceMapType, since userSetting reads sharedPreferences and would
        // otherwise hit a null field.
        init();
        choiceMapType(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any height other than the full display height counts as mini mode. For example, with a
        // 1920-pixel display, a height of 600 sets mini mode true and a height of 1920 sets it
        // false.
        if (h != Resources.getSystem().getDisplayMetrics().heightPixels) {
            iBaseDelay.setMiniMode(true);
            minifyLiveData.setValue(true);
        } else {
            iBaseDelay.setMiniMode(false);
            minifyLiveData.setValue(false);
        }
    }

    public void setMinifyLiveData(MutableLiveData<Boolean> minifyLiveData) {
        this.minifyLiveData = minifyLiveData;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the detector before normal dispatch, so gesture reporting never
        // changes which child handles the touch.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int getMapProvider() {
        // Forwards straight to the provider with no loaded check, unlike the calls routed through
        // getIBase.
        return iMap.getMapProvider();
    }

    private void init() {
        sharedPreferences = getContext().getSharedPreferences("V18S", Context.MODE_PRIVATE);
    }

    /**
     * 地图切换逻辑集中于此
     * 1.如果有特殊测试需求就需在特定场景下改变地图类型
     * 2.如果没有，逻辑应该为：先从用户偏好取值，如果用户偏好值等于无，就按逻辑判断
     */
    private void choiceMapType(Context context) {
        // Clears any earlier provider so that the chosen one is the only child.
        removeAllViews();

        // Debug flags take precedence over both the stored preference and the package check.
        if (DebugFlag.appoint_map_type) {
            if (DebugFlag.appoint_map_type_gaode)
                iMap = new AMapView(context);
            else
                iMap = new GMapView(context);
        } else {
            if (userSetting())
                iMap = new AMapView(context);
            else {
                // The Google map view is used only when all three packages are installed; if any
                // one is missing, the code falls back to AMapView.
                if (PackageUtils.isPackageExist(context, "com.google.android.apps.maps")
                        && PackageUtils.isPackageExist(context, "com.android.vending")
                        && PackageUtils.isPackageExist(context, "com.google.android.gms"))
                    iMap = new GMapView(context);
                else
                    iMap = new AMapView(context);
            }
        }

        // Relies on every provider class being a View; the cast fails for any IMap that is not.
        addView((View) iMap);
        doSetAfterMapLoaded();
    }

    private boolean userSetting() {
        boolean isGaodeOpen = sharedPreferences.getBoolean("is_gaode_map_open", false);
        // Side effect: loads the coordinate offset flag into the static GMapUtils.offset while the
        // provider choice is being read.
        GMapUtils.offset = sharedPreferences.getBoolean("is_coordinate_correct_open", false);
        return isGaodeOpen;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        // The preference listener is re-registered on every attach, but the camera listener is
        // added only once for the view's lifetime.
        if (cameraListenerAdded)
            return;
        cameraListenerAdded = true;
        iBaseDelay.addOnCameraChangeListener(new OnCameraChangeListenerAdapter() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                super.onCameraChange(cameraPosition);
                // Posting moves the rotation onto this view's message queue, whatever thread
                // delivered the camera change.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (compassView != null) {
                            // Negated so that the compass counter-rotates the map; a bearing of 30
                            // turns the compass view to -30 degrees.
                            compassView.setRotation(-cameraPosition.bearing);
                        }
                    }
                });
            }
        });
    }

    public void setCompassView(View compassView) {
        this.compassView = compassView;
    }

    public void resetCompass() {
        iBaseDelay.resetCompass();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Balances the registration in onAttachedToWindow, so offset updates stop while the view
        // is detached.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the offset key is handled live; a change to the provider preference has no
            // effect until a new MapView is constructed.
            if (key.equals("is_coordinate_correct_open")) {
                GMapUtils.offset = sharedPreferences.getBoolean(key, false);
            }
        }
    };

    private void doSetAfterMapLoaded() {
        new Thread() {
            {
                // Java thread priorities run from 1 to 10 with 5 as normal, so this polling thread
                // runs below normal priority.
                setPriority(2);
            }

            @Override
            public void run() {
                //等待地图加载完成，再执行延迟的任务
                while (!iMap.getIBase().isLoaded())
                    SystemClock.sleep(100);

                // Queued calls run back on the UI thread, which also queues them, in the order they
                // were queued. loaded() empties the list before it runs them, so none runs twice.
                MapView.this.post(() -> iBaseDelay.loaded());
            }
        }.start();
    }

    /**
     * 保存地图类型
     * 0：未保存
     * 1：AMMAP
     * 2：GMAP
     * 3：GMAPWEB
     */
    private void saveMapType() {
        // An iMap that matches none of the three classes is stored as 0, the same value
        // getLastMapType returns when nothing was saved.
        int type = iMap instanceof AMapView ? 1
                : iMap instanceof GMapView ? 2
                : iMap instanceof GMapWebView ? 3
                : 0;
        sharedPreferences.edit().putInt("map_type", type).apply();
    }

    private int getLastMapType() {
        // Returns 0 when the key has never been written.
        return sharedPreferences.getInt("map_type", 0);
    }

    @Override
    public IBase getIBase() {
        // Callers get the queuing facade rather than the provider's own base, so their calls are
        // safe to make before the map loads.
        return iBaseDelay;
    }

    @Override
    public IAdvance getIAdvance() {
        // Not wrapped: advanced calls go to the provider at once, whether or not it has loaded.
        return iMap.getIAdvance();
    }

    /**
     * Facade handed out by getIBase. Each setter forwards at once when the provider map is loaded,
     * after the calls still queued, and otherwise queues a Runnable that doSetAfterMapLoaded
     * replays later. Getters answer a fallback such as null or NONE instead of queuing.
     */
    private class IBaseDelay implements IBase, IEvent {

        /**
         * Runs the calls still queued, in order, before a direct call, so none replays after it.
         */
        private boolean loaded() {
            // Before loading, this returns false and leaves the queue untouched, so the caller
            // queues its own call behind the earlier ones.
            if (!iMap.getIBase().isLoaded())
                return false;
            // Runs from a copy because a replayed task may call another setter. That setter
            // re-enters loaded(), finds the cleared list empty, and forwards directly, without
            // modifying the list being iterated.
            List<Runnable> tasks = new ArrayList<>(delayTasks);
            delayTasks.clear();
            for (Runnable runnable : tasks)
                runnable.run();
            return true;
        }

        @Override
        public boolean isLoaded() {
            return iMap.getIBase().isLoaded();
        }

        @Override
        public void init(final BitSet bitSet) {
            if (loaded())
                iMap.getIBase().init(bitSet);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().init(bitSet);
                    }
                });
        }

        @Override
        public void addLifecycleObserver(Lifecycle observer) {
            // Forwarded immediately, even before loading, so the provider receives lifecycle
            // events from the start.
            iMap.getIBase().addLifecycleObserver(observer);
        }

        @Override
        public MapStyle getMapStyle() {
            // Returns null until loading finishes, rather than queuing a read.
            return iMap.getIBase().isLoaded() ? iMap.getIBase().getMapStyle() : null;
        }

        @Override
        public void setMapStyle(final MapStyle mapStyle) {
            if (loaded())
                iMap.getIBase().setMapStyle(mapStyle);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().setMapStyle(mapStyle);
                    }
                });
        }

        @Override
        public void updateBackPointPosition(final double latitude, final double longitude) {
            if (loaded())
                iMap.getIBase().updateBackPointPosition(latitude, longitude);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().updateBackPointPosition(latitude, longitude);
                    }
                });
        }

        @Override
        public void centerBackPoint() {
            if (loaded())
                iMap.getIBase().centerBackPoint();
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().centerBackPoint();
                    }
                });
        }

        @Override
        public void updateDronePosition(final double latitude, final double longitude) {
            // Position updates are queued one by one. For example, 50 updates made before loading
            // all replay in order, and the provider ends at the last position.
            if (loaded())
                iMap.getIBase().updateDronePosition(latitude, longitude);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().updateDronePosition(latitude, longitude);
                    }
                });
        }

        @Override
        public void centerDrone() {
            if (loaded())
                iMap.getIBase().centerDrone();
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().centerDrone();
                    }
                });
        }

        @Override
        public void updateRCPosition(final double latitude, final double longitude) {
            if (loaded())
                iMap.getIBase().updateRCPosition(latitude, longitude);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().updateRCPosition(latitude, longitude);
                    }
                });
        }

        @Override
        public void centerRC() {
            if (loaded())
                iMap.getIBase().centerRC();
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().centerRC();
                    }
                });
        }

        @Override
        public void updateDroneAngle(final float angle) {
            if (loaded())
                iMap.getIBase().updateDroneAngle(angle);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().updateDroneAngle(angle);
                    }
                });
        }

        @Override
        public void updateRCAngle(final float angle) {
            if (loaded())
                iMap.getIBase().updateRCAngle(angle);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().updateRCAngle(angle);
                    }
                });
        }

        @Override
        public void setMiniMode(final boolean isMiniMode) {
            // Reached from onSizeChanged, which can fire before loading. Each resize then queues
            // its own call, and the last queued value decides the final mode.
            if (loaded())
                iMap.getIBase().setMiniMode(isMiniMode);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().setMiniMode(isMiniMode);
                    }
                });
        }

        @Override
        public void useDynamicBackPoint(final boolean use) {
            if (loaded())
                iMap.getIBase().useDynamicBackPoint(use);
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().useDynamicBackPoint(use);
                    }
                });
        }

        @Override
        public Constant.CenterPointType getCenterPointType() {
            // Returns NONE while loading is unfinished, so callers cannot tell an unloaded map
            // from one with no center point.
            if (iMap.getIBase().isLoaded())
                return iMap.getIBase().getCenterPointType();
            else
                return Constant.CenterPointType.NONE;
        }

        @Override
        public void resetCompass() {
            if (loaded())
                iMap.getIBase().resetCompass();
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().resetCompass();
                    }
                });
        }

        @Override
        public void autoCenter() {
            if (loaded())
                iMap.getIBase().autoCenter();
            else
                delayTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        iMap.getIBase().autoCenter();
                    }
                });
        }

        @Override
        public void userGesture() {
            // Not queued: gestures made before loading go straight to the provider's base, which
            // must implement IEvent.
            IEvent.class.cast(iMap.getIBase()).userGesture();
        }

        @Override
        public void addOnCameraChangeListener(Object listener) {
            // Also forwarded at once, so the camera listener from onAttachedToWindow reaches the
            // provider even if the map has not loaded yet.
            IEvent.class.cast(iMap.getIBase()).addOnCameraChangeListener(listener);
        }

    }
}
