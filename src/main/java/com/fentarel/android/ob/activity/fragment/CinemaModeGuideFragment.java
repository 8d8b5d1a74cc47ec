/*
 * Shows a two-page swipeable guide to cinema mode as an overlay, with a tab bar that follows the
 * selected page. initViews builds the pages and connects the pager adapter and page listener.
 * onActivityCreated then reads the flag stored by newInstance to show or hide the "no tips"
 * checkbox and the confirm button. Close removes the fragment with a vertical slide; confirm first
 * sends a local broadcast to open the cinema mode UI, then removes it the same way. The checkbox
 * writes its state to preferences on every change.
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
import com.fentarel.android.ob.view.AdGuideTabBar;
import com.fentarel.android.ob.view.BaseGuideActionInstructionView;
import com.fentarel.android.ob.view.BaseGuideTipsView;

import java.util.ArrayList;
import java.util.List;

public class CinemaModeGuideFragment extends BaseFragment {

    public static String TAG = "CinemaModeGuideFragment";

    private ViewPager guidePager;
    private AdGuideTabBar tabBar;
    private Button closeButton;
    private Button confirmButton;
    private CheckBox noTipsCheckBox;
    private List<View> pages;
    /**
     * Set only from the arguments in onActivityCreated; when there are no arguments it stays false
     * and the checkbox and confirm button keep their layout visibility.
     */
    private boolean displayCinemaMode;

    /**
     * The flag is stored under "display_cinema_mode_key", the same key onActivityCreated reads
     * back, so the two strings must stay equal.
     */
    public static CinemaModeGuideFragment newInstance(boolean displayCinemaMode) {
        CinemaModeGuideFragment fragment = new CinemaModeGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("display_cinema_mode_key", displayCinemaMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_cinema_mode_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_cinema_mode_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_cinema_mode_guide_no_tips);
        confirmButton = (Button) findView(R.id.bt_cinema_mode_guide_confirm);
        guidePager = (ViewPager) findView(R.id.viewpager_cinema_mode_guide);
        tabBar = (AdGuideTabBar) findView(R.id.tabbar_cinema_mode_guide);
        // This must come after the findView calls, because it uses guidePager and tabBar.
        initGuidePages();
    }

    private void initGuidePages() {
        pages = new ArrayList<>(0);
        List<String> stepTexts = new ArrayList<>(0);

        BaseGuideActionInstructionView introductionPage = new BaseGuideActionInstructionView(getContext());
        // Page one shows the cinema mode icon with the guide title and content text.
        introductionPage.setContent(R.drawable.ic_cinema_mode, "",
                "", getString(R.string.flying_controller_mode_cinema_guide_title),
                getString(R.string.flying_controller_mode_cinema_guide_content));

        BaseGuideTipsView calibratePage = new BaseGuideTipsView(getContext());
        stepTexts.add(getString(R.string.flying_controller_mode_introduction_cinema_1));
        // Page two lists the single step text under the notice heading, with the tips image.
        calibratePage.showStepTexts(stepTexts, R.string.advanced_notice, R.drawable.img_cinema_mode_tips_one);

        // The order of adding fixes the pager positions, 0 for the introduction and 1 for the
        // tips, which onPageSelected passes on to the tab bar.
        pages.add(introductionPage);
        pages.add(calibratePage);

        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(pages);
        guidePager.setAdapter(pagerAdapter);
        guidePager.addOnPageChangeListener(pageChangeListener);
        // The tab bar is sized from the page count (2 here), so its indices line up with the pager
        // positions.
        tabBar.setView(pages.size());
    }

    @Override
    protected void bindListeners() {
        // The fragment itself handles both clicks; onClick dispatches on the view id.
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is written on every toggle, so unchecking stores false again; it does not
                // wait for confirm.
                PreferenceUtils.saveBoolean(getContext(), "is_cinema_mode_guide_no_tips", isChecked);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // consume touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true reports each event as consumed, so it never passes to views
                // behind this overlay.
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // If there are no arguments, visibility is left as inflated.
        if( bundle!=null){
            // The default of true applies only when a bundle exists but lacks the key.
            displayCinemaMode = bundle.getBoolean("display_cinema_mode_key", true);
            if( displayCinemaMode){
                noTipsCheckBox.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            }else{
                noTipsCheckBox.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The host is cast to HomePageActivity, so the fragment must be attached to one; close
            // removes the guide without sending any broadcast.
            case R.id.bt_cinema_mode_guide_close:
                ((HomePageActivity)getActivity()).removeFragment(this,
                        R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_cinema_mode_guide_confirm:
                // The broadcast goes out before removal, through the local manager, so only
                // receivers registered in this app process get it.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_CINEMA_MODE_UI"));
                ((HomePageActivity)getActivity()).removeFragment(this,
                        R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            default:
                break;
        }
    }

    /**
     * This keeps the tab bar in step with swipes; only onPageSelected does any work.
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
     * Serves the prebuilt views directly, so each page's key object is the View itself, which is
     * why isViewFromObject compares by identity.
     */
    public class GuidePagerAdapter extends PagerAdapter {
        public List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of failing.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null page is not added and returns null as its key.
            if (pages == null || pages.get(position) == null) {
                return null;
            }
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (pages == null || pages.get(position) == null) {
                return;
            }
            // The view leaves the container but stays in the list, so instantiateItem can add the
            // same view again when the user swipes back.
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
