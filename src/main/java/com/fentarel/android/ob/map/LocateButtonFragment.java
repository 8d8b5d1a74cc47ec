/*
 * Shows a small overlay of three radio buttons that re-centre the map view owned by the parent
 * fragment. install makes a tap on an anchor view add one shared fragment instance to a container.
 * onViewCreated then binds the root and button clicks, fades and reveals the button group once it
 * is laid out, and checks the button matching the map's current centre type. A button tap calls
 * one centering method on the map's IBase and then dismisses, and a tap on the root only
 * dismisses; removal plays the reverse animation from onCreateAnimator. The fields buttonGroup and
 * map are set during view creation and read by these later callbacks.
 */
package com.fentarel.android.ob.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.DynamicHomeManager;
import com.fentarel.android.ob.util.AppVersion;

import fentarel.android.map.Constant;
import fentarel.android.map.sdk.IMap;

public class LocateButtonFragment extends Fragment implements View.OnClickListener {
    RadioGroup buttonGroup;
    IMap map;

    public LocateButtonFragment() {
    }

    public static void install(View anchor, FragmentManager fragmentManager, int containerId) {
        LocateButtonFragment fragment = new LocateButtonFragment();
        // The single fragment created here is captured by the listener, so repeated anchor taps
        // reuse the same instance rather than stacking new ones.
        anchor.setOnClickListener(v -> addIfAbsent(fragment, fragmentManager, containerId, v));
    }

    private static void addIfAbsent(LocateButtonFragment fragment, FragmentManager fragmentManager, int containerId, View v) {
        // commitNowAllowingStateLoss runs the transaction synchronously, so isAdded is already
        // true when a second quick tap arrives; the state-loss variant lets the add go ahead even
        // after the host has saved its state.
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().add(containerId, fragment).commitNowAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_map_location_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: setupGroup must assign buttonGroup before the posted syncCenterButton
        // reads it, and setupButtons resolves map for both that sync and onClick.
        setupRootClick();
        setupGroup();
        setupButtons();
        // Posted so the check runs after the current layout pass; if map was not found,
        // syncCenterButton leaves the group as it is.
        view.post(() -> syncCenterButton());
    }

    private void syncCenterButton() {
        if (map != null) {
            Constant.CenterPointType point = map.getIBase().getCenterPointType();
            // Each centre type maps to one button; NONE clears the selection so no button appears
            // active.
            switch (point) {
                case NONE:
                    buttonGroup.clearCheck();
                    break;
                case RC:
                    buttonGroup.check(R.id.locate_phone);
                    break;
                case DRONE:
                    buttonGroup.check(R.id.locate_drone);
                    break;
                case HOME:
                    buttonGroup.check(R.id.locate_back);
                    break;
            }
        }
    }

    private void setupButtons() {
        if (getView() == null) return;
        // map stays null when there is no parent fragment or the parent has no view yet, and
        // syncCenterButton skips its work in that case.
        if (getParentFragment() != null && getParentFragment().getView() != null) {
            //Initiate map object
            map = getParentFragment().getView().findViewById(R.id.mapView);
        }
        RadioButton backBtn = getView().findViewById(R.id.locate_back);
        // The back button's end drawable depends on whether DynamicHomeManager reports a stable
        // signal, read once per view creation, so it does not change while the overlay is shown.
        boolean isStable = DynamicHomeManager.getInstance().isSignalStable();
        backBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                null, getResources().getDrawable(isStable ? R.drawable.selector_map_location_style_g :
                        R.drawable.selector_map_location_style_h), null);
        getView().findViewById(R.id.locate_back).setOnClickListener(this);
        getView().findViewById(R.id.locate_drone).setOnClickListener(this);
        getView().findViewById(R.id.locate_phone).setOnClickListener(this);
    }

    private void setupRootClick() {
        if (getView() != null) {
            // Taps on the root that miss the three buttons, which handle their own clicks, close
            // the overlay.
            getView().setOnClickListener(v -> this.onRootClick(v));
        }
    }

    private void onRootClick(View v) {
        dismiss();
    }

    private void setupGroup() {
        if (getView() == null) return;
        buttonGroup = getView().findViewById(R.id.location_button_container);
        // Hidden until the posted animation runs, so the group does not flash at full opacity
        // before its width and height are known.
        buttonGroup.setVisibility(View.INVISIBLE);
        buttonGroup.post(() -> animateGroupIn());
    }

    private void animateGroupIn() {
        buttonGroup.setAlpha(0);
        buttonGroup.setVisibility(View.VISIBLE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(buttonGroup, "alpha", 0, 1);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(333).setInterpolator(new DecelerateInterpolator());
        if (AppVersion.isLollipopOrLater()) {
            // The reveal starts at the bottom centre with a radius reaching the top corners: for a
            // 200×150 group the centre is (100,150) and the end radius is hypot(100,150) ≈ 180.3.
            Animator revealAnimation = ViewAnimationUtils.createCircularReveal(buttonGroup, buttonGroup.getWidth() / 2, buttonGroup.getHeight(),
                    0, (float) Math.hypot(buttonGroup.getWidth() / 2.0f, buttonGroup.getHeight()));
            set.playTogether(revealAnimation, alpha);
        } else {
            set.playTogether(alpha);
        }
        // The animation starts only while the group is attached to a window; below API 19, which
        // lacks isAttachedToWindow, a non-null window token serves as the test.
        if (Build.VERSION.SDK_INT >= 19 ? buttonGroup.isAttachedToWindow() : buttonGroup.getWindowToken() != null) {
            set.start();
        }
    }

    private void dismiss() {
        if (getFragmentManager() != null) {
            // Removal makes the fragment manager call onCreateAnimator with enter false, which
            // plays the closing animation.
            getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (!enter) {
            // Exit mirrors animateGroupIn: alpha runs from 1 to 0 and the reveal radius shrinks
            // from the full hypotenuse to 0, over the same 333 ms.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(buttonGroup, "alpha", 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(333).setInterpolator(new DecelerateInterpolator());
            if (AppVersion.isLollipopOrLater()) {
                Animator revealAnimation = ViewAnimationUtils.createCircularReveal(buttonGroup, buttonGroup.getWidth() / 2, buttonGroup.getHeight(),
                        (float) Math.hypot(buttonGroup.getWidth() / 2.0, buttonGroup.getHeight()), 0);
                set.playTogether(revealAnimation, alpha);
            } else {
                set.playTogether(alpha);
            }
            return set;
        }
        // Entering uses the default, because animateGroupIn already runs the opening effect.
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locate_back:
                // Each button centres the map on its target and then closes the overlay; an
                // unknown id does nothing.
                map.getIBase().centerBackPoint();
                dismiss();
                break;
            case R.id.locate_drone:
                map.getIBase().centerDrone();
                dismiss();
                break;
            case R.id.locate_phone:
                map.getIBase().centerRC();
                dismiss();
                break;
        }
    }
}
