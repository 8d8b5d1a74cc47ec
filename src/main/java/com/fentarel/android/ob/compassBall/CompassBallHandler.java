/*
 * Connects the dispatcher to the app's live sources: compass heading, own location, device
 * connection and the fragment lifecycle. Dispatch runs only while the secondary device is
 * connected and the view is visible. Connection changes re-check this through refreshState, which
 * either starts dispatch and the location feed or resets them. Compass updates are received
 * between ON_START and ON_STOP, and ON_DESTROY drops the location feed and stops the worker
 * thread.
 */
package com.fentarel.android.ob.compassBall;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.view.View;

import com.fentarel.android.ob.map.LocationUpdater;
import com.fentarel.android.ob.util.DeviceConnectMonitor;

import fentarel.android.map.location.CompassUpdater;

public class CompassBallHandler extends CompassBallDispatcher implements LifecycleObserver {

    private View view;

    public CompassBallHandler(CompassBallView view) {
        super(view);
        this.view = view;
        // view must be assigned first, because registering calls refreshState, which reads the
        // view's visibility.
        registerConnectionListeners();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onResume() {
        CompassUpdater.getInstance().addListener(compassListener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        CompassUpdater.getInstance().removeListener(compassListener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        LocationUpdater.getInstance().removeCallback(locationListener);
        release();
    }

    private CompassUpdater.UpdateListener compassListener = new CompassUpdater.UpdateListener() {
        @Override
        public void onUpdate(float offset, float old) {
            // The heading offset is the negated sum of both values: for example, 30 and 5 give
            // -35.
            setHeading(-(offset + old));
        }
    };

    private LocationUpdater.LocationCallback locationListener = new LocationUpdater.LocationCallback() {
        @Override
        public void onLocationUpdate(double lat, double lng) {
            setOwn(lat, lng);
        }
    };

    private void registerConnectionListeners() {
        DeviceConnectMonitor monitor = DeviceConnectMonitor.getInstance();
        monitor.addSecondaryListener(new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                refreshState();
            }
        });
        monitor.addListener(new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                refreshState();
            }
        });
        refreshState();
    }

    private void refreshState() {
        // Both conditions are re-read on each call. Otherwise reset clears the stored positions
        // and detaches the location feed.
        if(DeviceConnectMonitor.getInstance().getSecondaryConnected() && view.getVisibility() == View.VISIBLE) {
            onStart();
        } else {
            reset();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location feed is registered only while started, and reset or destroy removes it
        // again.
        LocationUpdater.getInstance().addCallback(locationListener);
    }

    @Override
    public void reset() {
        super.reset();
        LocationUpdater.getInstance().removeCallback(locationListener);
    }

    @Override
    public void onAttitude(float yaw, float roll, float pitch) {
        // Input arrives in radians and is converted to degrees before the base class wraps yaw;
        // π/2 becomes 90.
        super.onAttitude((float) Math.toDegrees(yaw), (float) Math.toDegrees(roll), (float) Math.toDegrees(pitch));
    }
}
