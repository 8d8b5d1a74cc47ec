/*
 * Opens the waypoint management screen over the home activity and installs the command
 * implementation that the map module calls. When the activity's static flag is false, it calls
 * showMapPose, sets the flag and posts an event. While the screen is shown the given button is
 * hidden, and a one-shot fragment callback restores it and closes the related UI when the waypoint
 * container fragment detaches.
 */
package com.fentarel.android.ob.waypoint;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.util.IntHolder;

import org.greenrobot.eventbus.EventBus;

import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointUtils;

public class WaypointFragmentHelper {

    public static void showWaypointFragment(final HomePageActivity activity,
                                            final MapCameraContainer listener, final ImageButton buttons) {
        if (!HomePageActivity.debugEnabled) {
            listener.showMapPose();
            HomePageActivity.debugEnabled = Boolean.TRUE;
            EventBus.getDefault().post(new IntHolder(21));
        }
        buttons.setVisibility(View.INVISIBLE);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Passing false limits the callback to fragments of this manager, not nested children, and
        // the callback unregisters itself on the first matching detach.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (WaypointUtils.getWaypointContainerClass().isInstance(f)) {
                    fm.unregisterFragmentLifecycleCallbacks(this);
                    buttons.setVisibility(View.VISIBLE);
                    activity.setSpeechActive(Boolean.FALSE);
                    activity.closeSettingsFragment();
                }
            }
        }, false);
        activity.showFragment(WaypointUtils.getManageFragment(),
                R.id.top_container, R.animator.slide_vertical_bottom_in,
                R.animator.slide_vertical_bottom_out,
                "waypoint_container",
                false);
        registerCommandImpl();
    }

    public static void registerCommandImpl(){
        // A new instance on each call, so the upload cursor and retry counters start from their
        // defaults.
        WaypointCommandAdapter.setWaypointCommandImp(new WaypointCommandImpl());
    }
}
