/*
 * Overlay that shows a spinning waiting view until the command state in the parent fragment's
 * WaypointUIStateViewModel reports a result. It then fades in the success or failure view and
 * removes itself after a delay. It must be added as a child fragment, because onCreate reads the
 * view model from getParentFragment. Views found in onCreateView are used later by onViewCreated
 * and onChanged. Both adding and removing the fragment fade its alpha over 333 ms.
 */
package fentarel.android.map.UI.waypoint;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import fentarel.android.map.R;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointCommandStateFragment extends Fragment implements Observer<Integer> {
    WaypointUIStateViewModel waypointUIStateViewModel;
    View waitingView;
    View successView;
    View failView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the parent fragment, so the command state it watches is the one the parent and
        // its other children update.
        waypointUIStateViewModel = ViewModelProviders.of(getParentFragment()).get(WaypointUIStateViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waypoint_command_state, container, false);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        waitingView = view.findViewById(R.id.command_waiting_view);
        successView = view.findViewById(R.id.command_success_view);
        failView = view.findViewById(R.id.command_fail_view);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Ten full turns over 33330 ms, 3333 ms per turn; the linear interpolator keeps the speed
        // steady.
        waitingView.findViewById(R.id.loading_image).animate().rotation(360 * 10).setDuration(3333 * 10).setInterpolator(new LinearInterpolator()).start();
        // Observing with this fragment as owner stops updates once its lifecycle ends; the current
        // value is delivered when it starts.
        waypointUIStateViewModel.getCommandStateLiveData().observe(this, this);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering fades alpha from 0 to 1, leaving from 1 to 0.
        ObjectAnimator animator = ObjectAnimator.ofObject(getView(), "alpha", new FloatEvaluator(),
                enter ? 0 : 1, enter ? 1 : 0);
        animator.setDuration(333);
        // Auto-cancel stops any other running animator on the same view and property.
        animator.setAutoCancel(true);
        return animator;
    }

    // Command state 2 means success, 3 means failure.
    @Override
    public void onChanged(@Nullable Integer commandState) {
        // A null state also removes the overlay; states other than 2 and 3 leave the waiting view
        // as it is.
        if (commandState == null) {
            dismiss();
        } else if (commandState == 2) {
            waitingView.animate().alpha(0).setDuration(333).start();
            successView.animate().alpha(1).setDuration(333).start();
            dismiss();
        } else if (commandState == 3) {
            waitingView.animate().alpha(0).setDuration(333).start();
            failView.animate().alpha(1).setDuration(333).start();
            dismiss();
        }

    }

    private void dismiss() {
        Handler handler = new Handler();
        // Removal waits 666 ms, twice the 333 ms fades, so the success or failure view has
        // finished fading in first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // two results within 666 ms (pause, then resume) each ask for the removal; the first did it
                if (getFragmentManager() != null)
                getFragmentManager().beginTransaction().remove(WaypointCommandStateFragment.this).commit();
            }
        }, 666);
    }
}
