/*
 * Builds the pose ball controller for an activity and keeps the latest one in a static field so
 * other code can reach it through getController.
 */
package com.fentarel.android.ob.poseBall;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v7.app.AppCompatActivity;

import com.fentarel.android.ob.R;

/**
 * ClassName PoseBallManager
 * Creates and holds the pose ball controller.
 */
public class PoseBallManager {
    private static PoseBallController controller;

    public static PoseBallController createController(AppCompatActivity mainActivity) {
        PoseBallView poseBallView = mainActivity.findViewById(R.id.poseBallView);
        PoseBallHandler controller = new PoseBallHandler(poseBallView);
        // At 10 Hz, updates are at least 100 ms apart.
        controller.setFrequency(10);
        controller.setVisible(false);
        mainActivity.getLifecycle().addObserver(controller);
        mainActivity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                // Clears the static only if it still holds this controller, so destroying an older
                // activity does not drop a newer activity's controller.
                if (PoseBallManager.controller == controller) {
                    PoseBallManager.controller = null;
                }
            }
        });
        PoseBallManager.controller = controller;
        return controller;
    }

    public static PoseBallController getController() {
        return controller;
    }
}
