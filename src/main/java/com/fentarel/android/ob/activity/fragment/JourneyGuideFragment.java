/*
 * Shows a three-page swipeable guide for the round-trip mode, built as soon as the views are
 * found. The first page gives the mode icon and instructions, the second three illustrated tips,
 * and the third two notices; a page-change listener moves the tab bar highlight. A display flag in
 * the arguments shows or hides the "don't show again" checkbox and the confirm button, and the
 * checkbox saves its state to a preference on each toggle. Both buttons remove the fragment from
 * HomePageActivity, and confirm sends a local broadcast first.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class JourneyGuideFragment extends BaseFragment {

    public static String TAG = "JourneyGuideFragment";

    private ViewPager viewPager;
    private AdGuideTabBar tabBar;
    private Button closeButton;
    private Button confirmButton;
    private CheckBox noTipsCheckBox;
    /**
     * Holds the three page views in pager order; the adapter is given this same list.
     */
    private List<View> pages;

    /**
     * Defaults to true when the key is absent from the arguments.
     */
    private boolean displayJourney;

    /**
     * Stores the flag under the same key that onActivityCreated reads back.
     */
    public static JourneyGuideFragment newInstance(boolean displayJourney){
        JourneyGuideFragment journeyGuideFragment = new JourneyGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("display_journey_key",displayJourney);
        journeyGuideFragment.setArguments(bundle);
        return journeyGuideFragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_journey_guide);
    }

    @Override
    protected void initViews() {
        closeButton = findView(R.id.bt_round_trip_guide_close);
        noTipsCheckBox = findView(R.id.cb_round_trip_guide_no_tips);
        confirmButton = findView(R.id.bt_round_trip_guide_confirm);
        viewPager = findView(R.id.viewpager_round_trip_guide);
        tabBar = findView(R.id.tabbar_round_trip_guide);
        initGuidePages();

    }

    /**
     * The content does not depend on any argument, so the pages are built directly while the views
     * are being found.
     */
    private void initGuidePages() {
        getLayoutInflater();
        pages = new ArrayList<View>(0);
        List<AdGuideInfo> guideInfos = new ArrayList<AdGuideInfo>(0);
        BaseGuideActionInstructionView actionPage = new BaseGuideActionInstructionView(getContext());
        actionPage.setContent(
                R.drawable.ic_round_trip,
                getString(R.string.drone_mode_round_trip),
                getString(R.string.guide_text_round_trip),
                getString(R.string.guide_text_action_round_trip_instructions),
                getString(R.string.guide_text_round_trip_instruntion)
        );
        BaseGuideTipsView tipsPage = new BaseGuideTipsView(getContext());
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_round_trip_guide_tips_one_one), R.drawable.img_rount_trip_tips_one_one));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_round_trip_guide_tips_one_two), R.drawable.img_rount_trip_tips_one_two));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_round_trip_guide_tips_one_three), R.drawable.img_rount_trip_tips_one_three));
        tipsPage.showGuideTips(guideInfos, R.string.drone_mode_round_trip);
        BaseGuideTipsView instructionsPage = new BaseGuideTipsView(getContext());
        // Clearing the list after the tips page was filled lets the same list carry the two notice
        // entries.
        guideInfos.clear();
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_round_trip_guide_tips_two_one), R.drawable.img_rount_trip_tips_two_one));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_round_trip_guide_tips_two_two), R.drawable.img_rount_trip_tips_two_two));
        instructionsPage.showGuideTips(guideInfos,R.string.advanced_notice);
        pages.add(actionPage);
        pages.add(tipsPage);
        pages.add(instructionsPage);
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Sized from the page list, 3 here, so the indicator count matches the pager.
        tabBar.setView(pages.size());
    }

    /**
     * onPageSelected forwards the page index to the tab bar; the other two callbacks are left
     * empty.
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

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes on every toggle, so the stored value always matches the box's last state.
                // The key has no mode part because there is only one journey mode.
                PreferenceUtils.saveBoolean(getContext(),"is_journey_guide_no_tips",isChecked);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Claiming every touch on the fragment's root view keeps taps from passing through to the
        // screen underneath.
        view.setOnTouchListener(
                (View v, MotionEvent event) -> true
        );
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The setVisibility calls need the views already found in initViews. Without an arguments
        // bundle, both controls keep their layout visibility.
        if (null != bundle) {
            displayJourney = bundle.getBoolean("display_journey_key", true);
            if (displayJourney) {
                noTipsCheckBox.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                noTipsCheckBox.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The cast assumes the host is HomePageActivity; any other host activity would throw
            // ClassCastException.
            case R.id.bt_round_trip_guide_close:
                ((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_round_trip_guide_confirm:
                // Sends the action with no extras through LocalBroadcastManager, so only receivers
                // in this app's process get it. The guide is then removed the same way close does.
                Intent intent = new Intent("com.fentarel.android.action.OPEN_JOURNEY_UI");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                ((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            default:
                break;
        }
    }

    /**
     * Serves the pre-built views. Each view is its own key, so isViewFromObject compares identity,
     * and destroyItem detaches that view without discarding it.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        public List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null list or a null entry adds nothing to the container and returns a null key.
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
