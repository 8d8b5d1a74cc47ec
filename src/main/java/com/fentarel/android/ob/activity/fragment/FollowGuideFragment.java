/*
 * Shows a full-screen, three-page swipeable guide for one of three follow modes, chosen by an
 * integer in the fragment arguments. onActivityCreated reads the mode and a display flag, builds
 * the pages for modes 1, 2 or 3, and shows or hides the "don't show again" checkbox and the
 * confirm button. The checkbox writes a per-mode boolean preference each time it toggles. Close
 * removes the fragment from HomePageActivity, and confirm first sends a local broadcast carrying
 * the mode. A page-change listener keeps the tab bar indicator in step with the pager.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.entity.AdGuideInfo;
import com.fentarel.android.ob.view.AdGuideTabBar;
import com.fentarel.android.ob.view.BaseGuideActionInstructionView;
import com.fentarel.android.ob.view.BaseGuideTipsView;

import java.util.ArrayList;
import java.util.List;

public class FollowGuideFragment extends BaseFragment {
    private ViewPager viewPager;
    private AdGuideTabBar tabBar;
    private Button closeButton;
    private Button confirmButton;
    private CheckBox noTipsCheckBox;

    /**
     * Read from the arguments. It also picks which preference key the checkbox writes and is sent
     * as the broadcast extra on confirm.
     */
    private int followMode;
    /**
     * When false, the checkbox and confirm button are hidden, so the close button is the only way
     * out of the guide.
     */
    private boolean displayFollow;

    /**
     * Packs the mode and display flag into the argument bundle under the same keys
     * onActivityCreated reads back. Because they are arguments, the values survive the system
     * recreating the fragment.
     */
    public static FollowGuideFragment newInstance(int mode, boolean displayFollow) {
        FollowGuideFragment followGuideFragment = new FollowGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("visual_follow_key", mode);
        bundle.putBoolean("display_follow_key", displayFollow);
        followGuideFragment.setArguments(bundle);
        return followGuideFragment;
    }
    @Override
    protected void initLayout() {
        int layoutId = R.layout.fragment_general_follow_guide;
        inflateLayout(layoutId);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_guide_no_tips);
        confirmButton = (Button) findView(R.id.bt_guide_confirm);
        viewPager = findView(R.id.viewpager_ad_guide);
        tabBar = findView(R.id.tab_bar_ad_guide);
        // Routes every touch on the root view through consumeTouch, which claims it.
        findView(R.id.rootView).setOnTouchListener(
                (view, event) -> consumeTouch(view, event)
        );
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The setVisibility calls below need noTipsCheckBox and confirmButton to have been found
        // already by initViews. With no arguments bundle, no pages are built and both controls
        // keep whatever visibility the layout gives them.
        Bundle bundle = getArguments();
        if (null != bundle) {
            // A missing key gives 0, which matches none of the modes below, so the pager is left
            // without an adapter. A missing display flag defaults to true.
            followMode = bundle.getInt("visual_follow_key", 0);
            displayFollow = bundle.getBoolean("display_follow_key", true);
            // 2: general, 1: lock, 3: parallel follow
            if (followMode == 2
                    || followMode == 1
                    || followMode == 3) {
                buildGuidePages(followMode);
            }
            if (displayFollow) {
                noTipsCheckBox.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                noTipsCheckBox.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds three pages in a fixed order. The action page carries the mode's icon, title and
     * instruction texts. The tips page has three illustrated tips: the first two are shared by all
     * modes and the third is specific to the mode. The notice page has two entries, and only the
     * first is shared. The caller passes only 1, 2 or 3; any other value would add all three pages
     * with no content set.
     */
    private void buildGuidePages(int followMode) {
        List<View> views = new ArrayList<View>(0);
        List<AdGuideInfo> guideInfos = new ArrayList<AdGuideInfo>(0);
        BaseGuideActionInstructionView actionPage = new BaseGuideActionInstructionView(getContext());
        BaseGuideTipsView tipsPage = new BaseGuideTipsView(getContext());
        BaseGuideTipsView instructionPage = new BaseGuideTipsView(getContext());
        if (followMode == 2) {
            actionPage.setContent(
                    R.drawable.ic_visual_follow_general,
                    getString(R.string.drone_mode_general_follow),
                    getString(R.string.guide_text_general_follow),
                    getString(R.string.guide_text_action_instructions),
                    getString(R.string.guide_text_follow_general_instruntion)
            );
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_one), R.drawable.img_follow_tips_one_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_two), R.drawable.img_follow_tips_one_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_three_general), R.drawable.img_follow_tips_one_three_general));
            tipsPage.showGuideTips(guideInfos, R.string.drone_mode_general_follow);
            // One list serves both tip pages. It is emptied after the tips page has been given it
            // and then refilled with the two notice entries.
            guideInfos.clear();
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_1), R.drawable.img_follow_tips_two_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_general), R.drawable.img_follow_tips_two_one));
            instructionPage.showGuideTips(guideInfos, R.string.advanced_notice);
        } else if (followMode == 1) {
            actionPage.setContent(
                    R.drawable.ic_visual_follow_lock,
                    getString(R.string.drone_mode_lock_follow),
                    getString(R.string.guide_text_lock_follow),
                    getString(R.string.guide_text_action_instructions_lock),
                    getString(R.string.guide_text_follow_lock_instruntion));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_one), R.drawable.img_follow_tips_one_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_two), R.drawable.img_follow_tips_one_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_three_lock), R.drawable.img_follow_tips_one_three_lock));
            tipsPage.showGuideTips(guideInfos, R.string.drone_mode_lock_follow);
            guideInfos.clear();
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_1), R.drawable.img_follow_tips_two_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_lock), R.drawable.img_follow_tips_two_one));
            instructionPage.showGuideTips(guideInfos, R.string.advanced_notice);
        } else if (followMode == 3) {
            actionPage.setContent(
                    R.drawable.ic_visual_follow_parallel,
                    getString(R.string.drone_mode_parallel_follow),
                    getString(R.string.guide_text_parallel_follow),
                    getString(R.string.guide_text_action_instructions_parallel),
                    getString(R.string.guide_text_follow_parallel_instruction));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_one), R.drawable.img_follow_tips_one_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_two), R.drawable.img_follow_tips_one_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_three_parallel), R.drawable.img_follow_tips_one_three_parallel));
            tipsPage.showGuideTips(guideInfos, R.string.drone_mode_parallel_follow);
            guideInfos.clear();
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_1), R.drawable.img_follow_tips_two_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_follow_guide_tips_notice_parallel), R.drawable.img_follow_tips_two_one));
            instructionPage.showGuideTips(guideInfos, R.string.advanced_notice);
        }
        // The order added here is the pager order, so page 0 is the action page and page 2 holds
        // the notices.
        views.add(actionPage);
        views.add(tipsPage);
        views.add(instructionPage);
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The tab bar is sized from the list, 3 here, so its indicators match the pager's page
        // count.
        tabBar.setView(views.size());
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Each toggle immediately writes the current mode's own key, so ticking and then unticking
        // leaves false stored. For a mode outside 1 to 3 nothing is saved.
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (followMode == 2) {
                    PreferenceUtils.saveBoolean(getContext(), "is_visual_follow_general_no_tips", isChecked);
                } else if (followMode == 1) {
                    PreferenceUtils.saveBoolean(getContext(), "is_visual_follow_lock_no_tips", isChecked);
                } else if (followMode == 3) {
                    PreferenceUtils.saveBoolean(getContext(), "is_visual_follow_parallel_no_tips", isChecked);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_guide_close:
                // The cast assumes the host is HomePageActivity; any other host activity would
                // throw ClassCastException here.
                HomePageActivity homePageActivity = (HomePageActivity) getActivity();
                homePageActivity.removeFragment(this,
                        R.animator.slide_vertical_bottom_in,
                        R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_guide_confirm:
                // The broadcast goes out through LocalBroadcastManager, so only receivers
                // registered in this app's process see it. The guide is then removed with the same
                // animations that close uses.
                Intent intent = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI");
                intent.putExtra("visual_follow_key", followMode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                HomePageActivity homePageActivity1 = (HomePageActivity) getActivity();
                homePageActivity1.removeFragment(this,
                        R.animator.slide_vertical_bottom_in,
                        R.animator.slide_vertical_bottom_out);
                break;
            default:
                break;
        }
    }



    // Swallows every touch so it does not reach the views underneath.
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Only onPageSelected does any work: it passes the new page index, 0 to 2, to the tab bar so
     * its highlight follows swipes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            tabBar.setSelected(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Serves pre-built page views. Each view is its own key object, so isViewFromObject is an
     * identity check, and destroyItem detaches that same view from the container without
     * discarding it.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        public List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return pages == null ? 0 : pages.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null entry adds nothing to the container and yields a null key.
            if (pages == null || pages.get(position) == null)
                return null;
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (pages == null || pages.get(position) == null)
                return;
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }

}
