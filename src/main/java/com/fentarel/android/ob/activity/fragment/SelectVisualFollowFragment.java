/*
 * Shows a panel of three visual follow modes and a close button; the parallel mode row appears
 * only when ProductManager reports feature 311 as supported. Each mode tap reads its own stored
 * "no tips" flag: while false, a FollowGuideFragment for that mode is shown over the panel and the
 * panel stays open; when true, an OPEN_FOLLOW_ME_UI local broadcast carries the mode number in
 * "visual_follow_key" and the panel is removed. The numbers are general 2, lock 1 and parallel 3,
 * shared by the guide and the broadcast.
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
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.product.ProductManager;

/**
 * Lets the user choose a visual follow mode.
 */

public class SelectVisualFollowFragment extends BaseFragment {
    public static String tag = "SelectVisualFollowFragment";

    private LinearLayout generalFollowLayout;
    private LinearLayout lockFollowLayout;
    private LinearLayout parallelFollowLayout;

    private Button closeButton;

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_select_visual_follow);
    }

    @Override
    protected void initViews() {
        generalFollowLayout = findView(R.id.ll_general_follow);
        lockFollowLayout = findView(R.id.ll_lock_follow);
        parallelFollowLayout = findView(R.id.ll_parallel_follow);
        closeButton = findView(R.id.bt_guide_close);
        // Visibility is decided once per view creation; GONE also removes the row's space from the
        // layout. The click listener is still attached in bindListeners.
        if (ProductManager.getInstance().isFeatureSupported(311)) {
            parallelFollowLayout.setVisibility(View.VISIBLE);
        } else {
            parallelFollowLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void bindListeners() {
        generalFollowLayout.setOnClickListener(this);
        lockFollowLayout.setOnClickListener(this);
        parallelFollowLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        //set touch listener for root container to prevent touch event travels to activity
        findView(R.id.rootContainer).setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Mode numbers do not follow screen order: general sends 2, lock sends 1, parallel sends
        // 3.
        switch (v.getId()) {
            case R.id.ll_general_follow: {
                // The guide receives the same number, 2, that the broadcast would carry, so both
                // paths refer to the same mode.
                if (!PreferenceUtils.loadBoolean(getContext(), "is_visual_follow_general_no_tips")) {
                    ((HomePageActivity) getActivity()).showFragment(FollowGuideFragment.newInstance(2, true), R.id.top_container, R.animator.slide_horizontal_left_in,
                            R.animator.slide_vertical_bottom_out, "", false);

                } else {
                    // Same action and extra key as the other two cases; only the number differs.
                    Intent intent = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI");
                    intent.putExtra("visual_follow_key", 2);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    closeSelector();
                }

                break;
            }
            case R.id.ll_lock_follow: {
                // Lock follow uses number 1 for both its guide and its broadcast.
                if (!PreferenceUtils.loadBoolean(getContext(), "is_visual_follow_lock_no_tips")) {
                    ((HomePageActivity) getActivity()).showFragment(FollowGuideFragment.newInstance(1, true), R.id.top_container, R.animator.slide_horizontal_left_in,
                            R.animator.slide_vertical_bottom_out, "", false);
                } else {
                    Intent intent = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI");
                    intent.putExtra("visual_follow_key", 1);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    closeSelector();
                }

                break;
            }
            case R.id.ll_parallel_follow: {
                // Parallel follow uses number 3; this row is only reachable when the feature check
                // in initViews made it visible.
                if (!PreferenceUtils.loadBoolean(getContext(), "is_visual_follow_parallel_no_tips")) {
                    ((HomePageActivity) getActivity()).showFragment(FollowGuideFragment.newInstance(3, true), R.id.top_container, R.animator.slide_horizontal_left_in,
                            R.animator.slide_vertical_bottom_out, "", false);
                } else {
                    Intent intent = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI");
                    intent.putExtra("visual_follow_key", 3);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    closeSelector();
                }

                break;
            }
            case R.id.bt_guide_close: {
                // Only the close button and the broadcast paths remove the panel; the guide paths
                // leave it open.
                closeSelector();
                break;
            }
        }
    }

    private void closeSelector() {
        // Assumes the host is a HomePageActivity that is still attached; the panel slides out
        // downward.
        HomePageActivity activity = (HomePageActivity) getActivity();
        activity.removeFragment(this, R.animator.slide_vertical_bottom_in,
                R.animator.slide_vertical_bottom_out);
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Consumes every touch on the root container so it does not reach views behind the panel.
        return true;
    }

}
