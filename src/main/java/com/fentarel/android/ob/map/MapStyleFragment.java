/*
 * Shows an overlay that lets the user pick the map style of the parent fragment's map view.
 * install makes an anchor tap add one shared instance to a container. onCreateView finds the three
 * style buttons and marks the map's current style as selected. onViewCreated binds a dismissing
 * root click, reveals the style container from near the switch button, and binds each style button
 * to set its style and dismiss. The container and switch button found during view creation are
 * reused by onCreateAnimator to play the reverse animation on removal, and the map looked up in
 * onCreateView is needed by the click handlers.
 */
package com.fentarel.android.ob.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.AppVersion;

import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IMap;

public class MapStyleFragment extends Fragment {
    IMap map;

    View switchButton;
    View styleContainer;
    View normalButton;
    View satelliteButton;
    View hybridButton;

    public MapStyleFragment() {
    }

    public static void install(View anchor, final FragmentManager fragmentManager, final int containerId) {
        final MapStyleFragment fragment = new MapStyleFragment();
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded guards against adding the same captured instance twice; the synchronous
                // commit makes that flag current before the next tap.
                if (!fragment.isAdded()) {
                    fragmentManager.beginTransaction().add(containerId, fragment).commitNowAllowingStateLoss();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_switch_style_button, container, false);
        findStyleViews(view);
        // Must follow findStyleViews, because it marks one of the buttons that call fills in.
        applySelectedStyle();
        return view;
    }

    private void applySelectedStyle() {
        //Initiate map
        map =  getParentFragment().getView().findViewById(R.id.mapView);
        fentarel.android.map.sdk.IBase iBase = map.getIBase();
        IBase.MapStyle mapStyle = iBase.getMapStyle();
        // When the map reports no style, no button is marked; this file only ever sets selection
        // to true and never clears it.
        if (mapStyle != null) {
            switch (mapStyle) {
                case NORMAL:
                    normalButton.setSelected(true);
                    break;
                case HYBRID:
                    hybridButton.setSelected(true);
                    break;
                case SATELLITE:
                    satelliteButton.setSelected(true);
                    break;
            }
        }
    }

    private void findStyleViews(View view) {
        normalButton = view.findViewById(R.id.map_style_normal);
        satelliteButton = view.findViewById(R.id.map_style_satellite);
        hybridButton = view.findViewById(R.id.map_style_hybrid);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // animateContainerIn assigns styleContainer and switchButton, which onCreateAnimator later
        // relies on; bindStyleClicks uses map, which onCreateView has already set.
        bindRootClick();
        animateContainerIn();
        bindStyleClicks();
    }

    private void bindStyleClicks() {
        ViewGroup group = getView().findViewById(R.id.map_style_container);
        // Relies on the order of the container's children: index 0 is normal, 1 satellite and 2
        // hybrid.
        final View hybrid = group.getChildAt(2);
        // The hybrid style is only offered by map provider 2
        if (map.getMapProvider() == 2) {
            hybrid.setVisibility(View.VISIBLE);
        } else {
            hybrid.setVisibility(View.GONE);
        }
        // A listener is bound to all three children, including a hidden hybrid one, and the
        // captured index picks the style using the same 0/1/2 order.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            group.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IBase.MapStyle mapStyle = index == 0 ? IBase.MapStyle.NORMAL : index == 1 ? IBase.MapStyle.SATELLITE : IBase.MapStyle.HYBRID;
                    map.getIBase().setMapStyle(mapStyle);
                    dismiss();
                }
            });
        }
    }

    private void animateContainerIn() {
        styleContainer = getView().findViewById(R.id.map_style_container);
        switchButton = getView().findViewById(R.id.map_style_switch_button);
        // Kept invisible until the posted runnable runs after layout, when widths and heights are
        // known.
        styleContainer.setVisibility(View.INVISIBLE);
        styleContainer.post(new Runnable() {
            @Override
            public void run() {
                styleContainer.setAlpha(0);
                styleContainer.setVisibility(View.VISIBLE);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(styleContainer, "alpha", 0, 1);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(333).setInterpolator(new DecelerateInterpolator());
                if (AppVersion.isLollipopOrLater()) {
                    // The reveal centre sits on the bottom edge, half the switch button's width in
                    // from the right, halved with integer division: a 300×120 container with a
                    // 48-wide button gives (276,120) and a radius of hypot(276,120) ≈ 301, which
                    // reaches the top-left corner.
                    Animator revealAnimation =
                            ViewAnimationUtils.createCircularReveal(styleContainer, styleContainer.getWidth() - switchButton.getWidth() / 2, styleContainer.getHeight(),
                                    0, (float) Math.hypot(styleContainer.getWidth() - switchButton.getWidth() / 2, styleContainer.getHeight()));
                    set.playTogether(revealAnimation, alpha);
                } else {
                    set.playTogether(alpha);
                }
                // The animation starts only while attached; before API 19 a non-null window token
                // stands in for isAttachedToWindow.
                if (Build.VERSION.SDK_INT >= 19 ? styleContainer.isAttachedToWindow() : styleContainer.getWindowToken() != null) {
                    set.start();
                }
            }
        });
    }

    private void bindRootClick() {
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void dismiss() {
        // Removal makes the fragment manager call onCreateAnimator with enter false, which plays
        // the closing reveal.
        getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (!enter) {
            // Uses the same centre and radius as the opening reveal, run from full radius down to
            // 0 while alpha falls from 1 to 0.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(styleContainer, "alpha", 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(333).setInterpolator(new DecelerateInterpolator());
            if (AppVersion.isLollipopOrLater()) {
                Animator revealAnimation = ViewAnimationUtils.createCircularReveal(styleContainer, styleContainer.getWidth() - switchButton.getWidth() / 2, styleContainer.getHeight(),
                        (float) Math.hypot(styleContainer.getWidth() - switchButton.getWidth() / 2, styleContainer.getHeight()), 0);
                set.playTogether(revealAnimation, alpha);
            } else {
                set.playTogether(alpha);
            }
            return set;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }
}
