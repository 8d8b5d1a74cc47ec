/*
 * Shows a three-page swipeable guide with close, confirm and a no-tips checkbox. Unlike the
 * movie-scene guide, the pages are built in initViews through setupPages. onActivityCreated only
 * reads the display flag to show or hide the checkbox and confirm button. A page-change listener
 * keeps the tab bar on the current page. Confirm sends a local broadcast to open the Oribit Poi UI
 * and then removes the guide through HomePageActivity. Close only removes it.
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

public class OribitPoiGuideFragment extends BaseFragment {

    private Button confirmButton;
    private Button closeButton;
    private CheckBox noTipsCheckBox;
    private ViewPager viewPager;
    private AdGuideTabBar tabBar;
    /**
     * When false, the checkbox and confirm button are hidden. It defaults to true when the key is
     * missing from the arguments.
     */
    private boolean displayOrbit;
    /**
     * The same list instance is held here and by the adapter.
     */
    private List<View> pages;
    public static String TAG = "OribitPoiGuideFragment";

    /**
     * The key written here must match the one read in onActivityCreated.
     */
    public static OribitPoiGuideFragment newInstance(boolean displayOrbit) {
        OribitPoiGuideFragment fragment = new OribitPoiGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("display_orbit_key", displayOrbit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_oribit_poi_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_oribit_poi_guide_close);
        confirmButton = (Button) findView(R.id.bt_oribit_poi_guide_confirm);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_oribit_poi_guide_no_tips);
        viewPager = (ViewPager) findView(R.id.viewpager_oribit_poi_guide);
        tabBar = (AdGuideTabBar) findView(R.id.tabbar_oribit_poi_guide);

        // Pages are built here, so the pager and tab bar are filled before onActivityCreated reads
        // the arguments, even when there are none.
        setupPages();
    }

    private void setupPages() {

        getLayoutInflater();

        pages = new ArrayList<>(0);

        List<AdGuideInfo> guideInfos = new ArrayList<>(0);
        // First page: icon, title, description and instruction texts for the mode.
        BaseGuideActionInstructionView actionTips = new BaseGuideActionInstructionView(getContext());
        actionTips.setContent(R.drawable.ic_oribit_poi, getString(R.string.drone_mode_surround), getString(R.string.guide_text_oribit_poi), getString(R.string.guide_text_action_oribit_poi_instructions), getString(R.string.guide_text_oribit_poi_instruntion));

        BaseGuideTipsView tips = new BaseGuideTipsView(getContext());

        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_oribit_poi_guide_tips_one_one),R.drawable.img_oribit_poi_tips_one_one));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_oribit_poi_guide_tips_one_two),R.drawable.img_oribit_poi_tips_one_two));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_oribit_poi_guide_tips_one_three),R.drawable.img_oribit_poi_tips_one_three));
        // The tips page uses the surround-mode title string with the three entries added above.
        tips.showGuideTips(guideInfos, R.string.drone_mode_surround);

        BaseGuideTipsView advancedTips = new BaseGuideTipsView(getContext());

        // Clears the three tips entries so the advanced page gets only its own two.
        guideInfos.clear();
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_oribit_poi_guide_tips_two_one),R.drawable.img_oribit_poi_tips_two_one));
        guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_oribit_poi_guide_tips_two_two),R.drawable.img_oribit_poi_tips_two_two));
        advancedTips.showGuideTips(guideInfos, R.string.advanced_notice);

        pages.add(actionTips);
        pages.add(tips);
        pages.add(advancedTips);

        GuidePageAdapter adapter = new GuidePageAdapter(pages);
        viewPager.setAdapter(adapter);
        // onPageSelected hands the pager position to the tab bar, keeping the two in step.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Three slots, one per page in the order added above.
        tabBar.setView(pages.size());
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Saves the checkbox state under one key for this guide, true when checked.
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtils.saveBoolean(getContext(), "is_orbit_poi_guide_no_tips", isChecked);
            }
        });
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {
            tabBar.setSelected(position);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        public void onPageScrollStateChanged(int state) { }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The touch-swallowing listener is set on the fragment's root view passed in here, not on
        // a view looked up by id.
        super.onViewCreated(view, savedInstanceState);
        // Swallows every touch so it does not reach the views underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, the checkbox and confirm keep the visibility set in the layout.
        if (null == bundle) {
            return;
        }
        displayOrbit = bundle.getBoolean("display_orbit_key", true);
        if (displayOrbit) {
            noTipsCheckBox.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            noTipsCheckBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            default:
                break;
            case R.id.bt_oribit_poi_guide_close:
                ((HomePageActivity)getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_oribit_poi_guide_confirm:
                // No extras are attached; the action string alone tells the receiver what to open.
                Intent intent = new Intent("com.fentarel.android.action.OPEN_ORIBIT_POI_UI");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                ((HomePageActivity)getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
        }
    }

    /**
     * Pager adapter over prebuilt views. The View is its own page object, matched by identity.
     */
    public class GuidePageAdapter extends PagerAdapter {

        public List<View> pages;

        public GuidePageAdapter(List<View> paramList) {
            pages = paramList;
        }

        public int getCount() {
            // A null list yields zero pages.
            return pages == null ? 0: pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null slot yields a null page object with nothing attached.
            if (null == pages || null == pages.get(position)) return null;
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (null == pages || null == pages.get(position)) return;
            // Removes the exact instance that was added, so it can be reattached later.
            container.removeView(pages.get(position));
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
