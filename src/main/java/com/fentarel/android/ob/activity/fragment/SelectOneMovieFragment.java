/*
 * Shows a panel of six one-movie modes and a close button, and routes each tap to a guide screen,
 * a local broadcast or its own removal. Modes 3 to 6 always send a broadcast carrying their number
 * and then close the panel. Modes 1 and 2 first read a stored "no tips" flag: while it is false
 * the matching scene guide is opened over the panel, otherwise showOneMovie decides whether a
 * broadcast is still needed. The base fragment calls initLayout, initViews and bindListeners in
 * that order, so the fields are set before listeners are attached.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.OneMovieFragment;
import com.fentarel.android.ob.base.BaseFragment;

/**
 * Lets the user choose a one-movie mode.
 */

public class SelectOneMovieFragment extends BaseFragment {
    /**
     * Public, mutable static name for this fragment; nothing in this class reads it.
     */
    public static String tag = "SelectOneMovieFragment";

    private LinearLayout straightTopLayout;
    private LinearLayout rotateStretchLayout;
    private LinearLayout delayPhotoSurLayout;
    private LinearLayout delayPhotoStrLayout;
    private LinearLayout hdrPanLayout;
    private LinearLayout comPanLayout;

    private Button closeButton;

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_select_one_movie);
    }

    @Override
    protected void initViews() {
        straightTopLayout = findView(R.id.ll_straight_top);
        rotateStretchLayout = findView(R.id.ll_rotate_stretch);
        delayPhotoSurLayout = findView(R.id.ll_delay_pho_sur);
        delayPhotoStrLayout = findView(R.id.ll_delay_pho_str);
        hdrPanLayout = findView(R.id.ll_hdr_pan_photo);
        comPanLayout = findView(R.id.ll_com_pan_photo);
        closeButton = findView(R.id.bt_guide_close);
    }

    @Override
    protected void bindListeners() {
        straightTopLayout.setOnClickListener(this);
        rotateStretchLayout.setOnClickListener(this);
        delayPhotoSurLayout.setOnClickListener(this);
        delayPhotoStrLayout.setOnClickListener(this);
        hdrPanLayout.setOnClickListener(this);
        comPanLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        //set touch listener for root container to prevent touch event travels to activity
        findView(R.id.rootContainer).setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each case matches one view registered in bindListeners; a click from any other view id
        // falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.ll_straight_top: {
                // A false flag means the user has not turned off the scene 1 guide, so the guide
                // is shown and the panel stays open; a true flag skips straight to showOneMovie.
                if (!PreferenceUtils.loadBoolean(getContext(),"is_one_movie_scene1_guide_no_tips")){
                    showSceneFragment(1);
                } else {
                    showOneMovie(1);
                }
                break;
            }
            case R.id.ll_rotate_stretch: {
                if (!PreferenceUtils.loadBoolean(getContext(),"is_one_movie_scene2_guide_no_tips")){
                    showSceneFragment(2);
                } else {
                    showOneMovie(2);
                }
                break;
            }
            case R.id.ll_delay_pho_sur: {
                // These four modes have no guide and no preference check: the broadcast is sent
                // and the panel is removed in one step.
                sendOneMovieBroadcast(3);
                break;
            }
            case R.id.ll_delay_pho_str: {
                sendOneMovieBroadcast(4);
                break;
            }
            case R.id.ll_hdr_pan_photo: {
                sendOneMovieBroadcast(5);
                break;
            }
            case R.id.ll_com_pan_photo: {
                sendOneMovieBroadcast(6);
                break;
            }
            case R.id.bt_guide_close: {
                closeSelector();
                break;
            }
        }
    }

    private void showSceneFragment(int type) {
        HomePageActivity activity = (HomePageActivity) getActivity();
        // The guide slides in from the left into top_container with an empty tag; the selector is
        // not removed on this path.
        OneMovieSceneGuideFragment oneMovieSceneGuideFragment = OneMovieSceneGuideFragment.newInstance(type, true);
        activity.showFragment(oneMovieSceneGuideFragment, R.id.top_container, R.animator.slide_horizontal_left_in,
                R.animator.slide_vertical_bottom_out, "", false);
    }

    private void closeSelector() {
        // Assumes the host is a HomePageActivity and the fragment is still attached, since the
        // cast result is used without a null check.
        HomePageActivity activity = (HomePageActivity) getActivity();
        activity.removeFragment(this, R.animator.slide_vertical_bottom_in,
                R.animator.slide_vertical_bottom_out);
    }

    private void sendOneMovieBroadcast(int data) {
        // The extra "one_movie_key" carries the mode number 1 to 6; a LocalBroadcastManager
        // broadcast only reaches receivers registered through LocalBroadcastManager in this
        // process. The panel is closed after every send.
        Intent intent = new Intent("com.fentarel.android.action.OPEN_ONE_MOVIE_UI");
        intent.putExtra("one_movie_key", data);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        closeSelector();
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Returning true marks each touch on the root container as handled, so it never reaches
        // the views behind the panel.
        return true;
    }

    private void showOneMovie(int scene) {
        // If OneMovieFragment is visible in mode 1 and the user picks 2, advanced mode is exited,
        // mode 2 is broadcast and the panel closes; picking 1 again only closes the panel. If it
        // is not visible, the broadcast is sent, which also closes the panel.
        if (getActivity() != null && isFragmentShown("OneMovieFragment")) {
            OneMovieFragment oneMovieFragment = (OneMovieFragment) getActivity().getSupportFragmentManager().findFragmentByTag("OneMovieFragment");
           if (oneMovieFragment != null && oneMovieFragment.getMovieMode() != scene) {
               ((HomePageActivity)getActivity()).exitAdvancedMode();
               sendOneMovieBroadcast(scene);
           }
            closeSelector();
        } else {
            sendOneMovieBroadcast(scene);
        }
    }


}
