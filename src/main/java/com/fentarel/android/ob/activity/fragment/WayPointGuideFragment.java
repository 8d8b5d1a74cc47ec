/*
 * Shows a swipeable four-page waypoint guide with a page indicator. In the waypoint case it also
 * shows a don't-show-again checkbox and a confirm button. newInstance puts the flag in the
 * arguments, and onActivityCreated reads it, builds the pages and sets the controls' visibility.
 * onActivityCreated relies on initViews having looked up the views first. Confirm sends a local
 * broadcast and then removes the fragment, close only removes it, and the root view consumes every
 * touch so views behind it do not handle it.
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

public class WayPointGuideFragment extends BaseFragment {
    public static String TAG = "WayPointGuideFragment";

    private Button closeButton;
    private CheckBox noTipsCheckBox;
    private Button confirmButton;
    private ViewPager adViewPager;
    /**
     * Defaults to true when the arguments lack the key.
     */
    private boolean displayWayPoint;

    public static WayPointGuideFragment newInstance(boolean waypoint) {
        WayPointGuideFragment waypointFragment = new WayPointGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("display_way_point_key", waypoint);
        waypointFragment.setArguments(args);
        return waypointFragment;
    }

    /**
     * 广告页面标签ViewTabBar
     */
    private AdGuideTabBar tabBar;

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_waypoint_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_guide_no_tips);
        confirmButton = (Button) findView(R.id.bt_guide_confirm);
        adViewPager = (ViewPager) findView(R.id.viewpager_ad_guide);
        tabBar = (AdGuideTabBar) findView(R.id.tab_bar_ad_guide);
        // Returning true marks each touch on the root as handled, so it is not passed to views
        // behind the guide.
        findView(R.id.rootView).setOnTouchListener((v, event) -> consumeTouch(v, event));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are always set when the fragment comes from newInstance. Without them no pages
        // are built and both controls keep their layout visibility.
        if (arguments != null) {
            displayWayPoint = arguments.getBoolean("display_way_point_key", true);
            initGuidePages();
            if (displayWayPoint) {
                noTipsCheckBox.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                noTipsCheckBox.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        }
    }

    private void initGuidePages() {
        // One instructions list is cleared and refilled for each tips page. This relies on
        // showGuideTips using the entries during the call rather than keeping the list, since
        // clear would empty it.
        List<View> pages = new ArrayList<>(0);
        List<AdGuideInfo> instructions = new ArrayList<>(0);
        BaseGuideActionInstructionView actionPage = new BaseGuideActionInstructionView(getContext());
        BaseGuideTipsView continuousTipsPage = new BaseGuideTipsView(getContext());
        BaseGuideTipsView singleTipsPage = new BaseGuideTipsView(getContext());

        actionPage.setContent(R.drawable.ic_waypoint_map_mark,
                getString(R.string.flying_controller_mode_waypoint_guide_title),
                getString(R.string.flying_controller_mode_waypoint_content),
                getString(R.string.flying_controller_mode_waypoint_guide_title),
                getString(R.string.flying_controller_mode_waypoint_guide_content));

        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_1), R.drawable.img_waypoint_map_tips_one_one));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_2), R.drawable.img_waypoint_map_tips_one_two));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_3), R.drawable.img_waypoint_map_tips_one_three));
        continuousTipsPage.showGuideTips(instructions, R.string.flying_controller_mode_introduction_waypoint_execution_title);

        instructions.clear();
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_4), R.drawable.img_waypoint_map_tips_two_one));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_5), R.drawable.img_waypoint_map_tips_two_two));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_6), R.drawable.img_waypoint_map_tips_two_three));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_7), R.drawable.img_waypoint_map_tips_two_four));
        singleTipsPage.showGuideTips(instructions, R.string.flying_controller_mode_introduction_waypoint_execution_title);


        // Page order sets the adapter positions: action page 0, continuous tips 1, single tips 2,
        // and the notice page added below 3.
        pages.add(actionPage);
        pages.add(continuousTipsPage);
        pages.add(singleTipsPage);

        BaseGuideTipsView noticePage = new BaseGuideTipsView(getContext());
        instructions.clear();
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_8), R.drawable.img_waypoint_map_tips_three_one));
        instructions.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_waypoint_9), R.drawable.img_waypoint_map_tips_three_two));
        noticePage.showGuideTips(instructions, R.string.advanced_notice);
        pages.add(noticePage);


        //设置ViewPager
        GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter(pages);
        // The adapter holds the same list of view instances, so pages are never recreated while
        // swiping.
        adViewPager.setAdapter(guidePagerAdapter);
        // pageChangeListener is assigned at field initialization, so it is already set when this
        // runs.
        adViewPager.addOnPageChangeListener(pageChangeListener);
        // The indicator gets one tab per page, four here, matching the adapter's count.
        tabBar.setView(pages.size());
    }

    @Override
    protected void bindListeners() {
        //绑定控件点击事件
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, so unchecking writes false rather than leaving an earlier
                // true.
                PreferenceUtils.saveBoolean(getContext(), "is_waypoint_map_no_tips", isChecked);
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        super.onClick(view);
        switch (view.getId()) {
            case R.id.bt_guide_close:
                ((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in,
                        R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_guide_confirm:
                // The broadcast is sent through LocalBroadcastManager before removal, so only
                // receivers registered locally in this process get it.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_WAY_POINT_UI"));
                ((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in,
                        R.animator.slide_vertical_bottom_out);
                break;
            default:
                break;
        }
    }

    /**
     * Non-static inner class, so each adapter keeps a reference to its fragment.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        public List<View> pages;

        public GuidePagerAdapter(List<View> pageList) {
            this.pages = pageList;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Guards only null lists and entries. A position outside the list would still throw.
            if (pages == null || pages.get(position) == null) {
                return null;
            }
            // The same view object is returned as the page key, which isViewFromObject matches by
            // identity.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (pages == null || pages.get(position) == null) {
                return;
            }
            // Removing the view lets the ViewPager add the same instance again when the page comes
            // back into range.
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * 广告页面切换页面监听
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the indicator's highlighted tab in step with the page the ViewPager settles
            // on.
            tabBar.setSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    /**
     * 消费根布局的触摸事件
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        // Always true, whatever the event, so every touch on the root is consumed.
        return true;
    }

}
