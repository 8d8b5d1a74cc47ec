/*
 * Wires a fragment's compass-ball view to a new CompassBallHandler and keeps it in a static field
 * as the current control, which CompassBallView.setVisibility reads to start or stop dispatch.
 */
package com.fentarel.android.ob.compassBall;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.Fragment;

import com.fentarel.android.ob.R;

public class CompassBallBinder {
    private static CompassBallControl current;

    public static CompassBallControl bind(Fragment fragment) {
        // The fragment's view must already exist, because getView() returns null before the view
        // is created.
        CompassBallView view = fragment.getView().findViewById(R.id.compass_ball_view);
        final CompassBallHandler handler
                = new CompassBallHandler(view);
        // An interval of 10 gives 1000 / 10 = 100 ms between pushes. setShowOnScreen(false) turns
        // the view's locked flag off, so attitude and offset values are applied without animation.
        handler.setInterval(10);
        handler.setShowOnScreen(false);
        fragment.getLifecycle().addObserver(handler);
        fragment.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                // Clear only while this handler is still current, so destroying an older fragment
                // does not drop a newer binding.
                if (current == handler) {
                    current = null;
                }
            }
        });
        current = handler;
        return handler;
    }

    public static CompassBallControl current() {
        return current;
    }
}
