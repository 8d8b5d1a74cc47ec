/*
 * Connects the pose ball to the compass, the location source and the device connection state, and
 * to the lifecycle of its owner. The compass listener is added at ON_START and removed at ON_STOP,
 * and it feeds the negated heading plus offset as yaw. Connection changes re-evaluate whether to
 * start or reset, and start/reset attach and detach the location callback. Attitude angles
 * arriving in radians are converted to degrees before they reach the base controller.
 */
package com.fentarel.android.ob.poseBall;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.view.View;

import com.fentarel.android.ob.debug.MapDebugFlags;
import com.fentarel.android.ob.map.LocationUpdater;
import com.fentarel.android.ob.util.DeviceConnectMonitor;

import fentarel.android.map.location.CompassUpdater;

public class PoseBallHandler extends AbstractPoseBallController implements LifecycleObserver {
    private View view;
    private CompassUpdater.UpdateListener compassListener = new CompassUpdater.UpdateListener() {
        @Override
        public void onUpdate(float heading, float offset) {
            // For example, heading 30 and offset 5 give a yaw of −35.
            setYaw(-(heading + offset));
        }
    };
    private LocationUpdater.LocationCallback mapListener = new LocationUpdater.LocationCallback() {
        @Override
        public void onLocationUpdate(double latitude, double longitude) {
            setReferencePoint(latitude, longitude);
        }
    };

    public PoseBallHandler(PoseBallView poseBallView) {
        super(poseBallView);
        view = poseBallView;
        // Runs once during construction so the listeners are registered and the initial
        // start/reset decision is made before any connection event arrives.
        scheduleUpdate();
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    public void onResume() {
        CompassUpdater.getInstance().addListener(compassListener);
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    public void onStop() {
        CompassUpdater.getInstance().removeListener(compassListener);
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // The callback is removed here as well as in reset, so it is gone even if reset never ran
        // after the last start.
        LocationUpdater.getInstance().removeCallback(mapListener);
        release();
    }

    private void scheduleUpdate() {
        DeviceConnectMonitor connectMonitor = DeviceConnectMonitor.getInstance();
        // Both listeners ignore the flag they receive and re-query the monitor, so the decision
        // always reflects both connections at once.
        connectMonitor.addSecondaryListener(new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                isSecondValid();
            }
        });
        connectMonitor.addListener(new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                isSecondValid();
            }
        });
        isSecondValid();
    }

    /**
     * Starts only when the secondary device is connected, the primary is connected (or the debug
     * flag is set) and the view is visible; in every other case it resets.
     */
    private void isSecondValid() {
        DeviceConnectMonitor connectMonitor = DeviceConnectMonitor.getInstance();
        if (connectMonitor.getSecondaryConnected() && (MapDebugFlags.debugEnabled || connectMonitor.getConnected())
            && view.getVisibility() == View.VISIBLE) {
            start();
        } else {
            reset();
        }
    }

    @Override
    public void start() {
        super.start();
        // The location callback is attached only while started and detached again in reset or at
        // destroy.
        LocationUpdater.getInstance().addCallback(mapListener);
    }

    @Override
    public void reset() {
        super.reset();
        LocationUpdater.getInstance().removeCallback(mapListener);
    }

    @Override
    public void setAttitude(float yaw, float roll, float pitch) {
        // Converts radians to degrees for the base class; for example, π/2 becomes 90.
        super.setAttitude((float)Math.toDegrees(yaw), (float)Math.toDegrees(roll), (float)Math.toDegrees(pitch));
    }
}
