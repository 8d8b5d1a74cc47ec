/*
 * Shows a three-page swipeable guide to the electronic fence feature as an overlay, with a page
 * indicator, a "don't show again" checkbox and close and confirm buttons. initViews finds the
 * views, sets the checkbox from a stored boolean preference and builds the pages. bindListeners
 * writes every checkbox change back under the same key. A page-change listener keeps the tab bar's
 * selection in step with the visible page. Confirm sends a local broadcast asking for the fence
 * screen to open and then removes the fragment, using the same slide animation as close.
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

public class ElectronicFenceGuideFragment extends BaseFragment {


    /**
     * adPager and tabBar are linked only through pageChangeListener and the page count passed to
     * the tab bar in initGuidePages.
     */
    private ViewPager adPager;
    private Button closeButton;
    private AdGuideTabBar tabBar;
    private Button confirmButton;
    private CheckBox noTipsCheckBox;

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_electronic_fence_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_guide_no_tips);
        // The checkbox starts from the value the listener in bindListeners saves under this same
        // key, so the two key strings must stay identical.
        noTipsCheckBox.setChecked(PreferenceUtils.loadBoolean(getContext(), "is_electronic_fence_guide_no_tips"));
        confirmButton = (Button) findView(R.id.bt_guide_confirm);
        adPager = (ViewPager) findView(R.id.viewpager_ad_guide);

        tabBar = (AdGuideTabBar) findView(R.id.tab_bar_ad_guide);
        // initGuidePages uses adPager and tabBar, so it has to run after both are found.
        initGuidePages();
    }

    private void initGuidePages(){
        getLayoutInflater();
        // Pages are appended in display order: an action-instruction page, a page of three fence
        // tips, then a single notice page.
        List<View> viewList = new ArrayList<>(0);
        List <AdGuideInfo> adGuideInfoList= new ArrayList<>(0);

        // Page one takes an icon, a title, the notice text, an instruction heading and the
        // instruction body, in that argument order.
        BaseGuideActionInstructionView guideOne = new BaseGuideActionInstructionView(getContext());
        guideOne.setContent(
                R.drawable.ic_electronic_fence,
                getString(R.string.drone_mode_electronic_fence),
                getString(R.string.guide_text_electronic_fence_notice),
                getString(R.string.guide_text_action_electronic_fence_instructions),
                getString(R.string.guide_text_electronic_fence_instruntion)
        );

        // Each tip entry pairs a string with an image, and the three entries are shown in list
        // order under the electric fence title.
        BaseGuideTipsView guideTwo = new BaseGuideTipsView(getContext());
        adGuideInfoList.add(new AdGuideInfo(getString(R.string.guide_text_electronic_fence_guide_tips_one),R.drawable.img_eletronic_fence_tips_one_one));
        adGuideInfoList.add(new AdGuideInfo(getString(R.string.guide_text_electronic_fence_guide_tips_two),R.drawable.img_eletronic_fence_tips_one_two));
        adGuideInfoList.add(new AdGuideInfo(getString(R.string.guide_text_electronic_fence_guide_tips_three),R.drawable.img_eletronic_fence_tips_one_three));

        guideTwo.showGuideTips(adGuideInfoList,R.string.drone_mode_electric_fence);
        /**
         * third page
         */
        BaseGuideTipsView guideThruee = new BaseGuideTipsView(getContext());
        // Page three reuses the tips view with a one-entry list, the fence notice text and its
        // image, under the advanced-notice heading.
        List <AdGuideInfo> noticeInfoList = new ArrayList<>(0);
        noticeInfoList.add(new AdGuideInfo(getString(R.string.guide_text_electronic_fence_notice),R.drawable.img_eletronic_fence_tips_two));
        guideThruee.showGuideTips(noticeInfoList,R.string.advanced_notice);

        viewList.add(guideOne);
        viewList.add(guideTwo);
        viewList.add(guideThruee);

        // The adapter holds this list of prebuilt views rather than inflating pages itself, so all
        // three pages exist before the pager shows any of them.
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(viewList);
        adPager.setAdapter(pagerAdapter);
        adPager.addOnPageChangeListener(pageChangeListener);
        // The indicator count comes from the list size, 3 here, so adding or removing a page above
        // keeps the tab bar matching the pager.
        tabBar.setView(viewList.size());
    }
    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // The choice is saved on every toggle, not on confirm, so it is kept even when the guide
        // is dismissed with close.
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean(getContext(), "is_electronic_fence_guide_no_tips", isChecked);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root view, so touches on empty
        // areas of the overlay do not fall through to views behind the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs before the id switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_guide_close:
                ((HomePageActivity)getActivity()).removeFragment( ElectronicFenceGuideFragment.this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_guide_confirm:
                // The broadcast goes out before the fragment is removed, and LocalBroadcastManager
                // delivers it only to receivers registered in this app process. Both buttons cast
                // the host to HomePageActivity, so the fragment must be shown by that activity.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI"));
                ((HomePageActivity)getActivity()).removeFragment( ElectronicFenceGuideFragment.this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            default:
                break;
        }
    }

    /**
     * Each page's own view serves as its key object, so isViewFromObject only needs an identity
     * comparison.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        public List<View> pages;


        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // A null list reports zero pages, so the pager shows nothing.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null slot returns null without adding anything, and destroyItem below skips the
            // same slot.
            if (null == pages || null == pages.get(position)){
                return null;
            }
            // The same view object is added here and removed in destroyItem; it has to be detached
            // before the pager can add it again.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (null == pages || null == pages.get(position)){
                return;
            }
            container.removeView(pages.get(position));
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The position is the page index, 0 to 2 here, and the tab bar highlights the matching
            // indicator.
            tabBar.setSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
