/*
 * Shows a dismissible, three-page swipe guide for the follow-car mode over the home screen.
 * initViews builds the pages in code and hands them to a ViewPager through the inner adapter,
 * while a page-change listener keeps the tab bar's selected indicator in step with the visible
 * page. The flag given to newInstance travels in the fragment arguments and is read back in
 * onActivityCreated to show or hide the confirm button and the no-tips checkbox. Close dismisses
 * the fragment, confirm sends a local broadcast and then dismisses it, and the checkbox writes its
 * state to preferences on each toggle.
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

public class FollowCarGuideFragment extends BaseFragment {

    public static String TAG = "FollowCarGuideFragment";
    /**
     * Bundle key shared by newInstance, which writes the flag, and onActivityCreated, which reads
     * it back.
     */
    private static final String DISPLAY_FOLLOW_CAR_KEY = "display_follow_car_key";

    private Button closeButton, confirmButton;
    private CheckBox noTipsCheckBox;
    private ViewPager guideViewPager;
    private List<View> guideViews;
    private AdGuideTabBar tabBar;

    /**
     * Assigned only in onActivityCreated from the arguments; it stays false when the fragment has
     * no arguments, and the two controls then keep their layout visibility.
     */
    private boolean displayFollowCar;

    /**
     * @param display true = 需要显示"开启跟随车"按钮 和 "不再提示"
     */
    public static FollowCarGuideFragment newInstance(boolean display) {
        FollowCarGuideFragment fragment = new FollowCarGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean(DISPLAY_FOLLOW_CAR_KEY, display);
        // Passing the flag through arguments rather than a field lets it survive the system
        // recreating the fragment, since Android restores arguments on recreation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_follow_car_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_follow_car_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_follow_car_guide_no_tips);
        confirmButton = (Button) findView(R.id.bt_follow_car_guide_confirm);
        guideViewPager = (ViewPager) findView(R.id.viewpager_follow_car_guide);
        tabBar = (AdGuideTabBar) findView(R.id.tabbar_follow_car_guide);

        // Needs the ViewPager and tab bar found above, so it must run after the findView calls.
        initGuidePages();
    }

    private void initGuidePages() {
        getLayoutInflater();
        guideViews = new ArrayList<>(0);
        // One list is reused for both tips pages: it is filled, handed to the second page, then
        // cleared and refilled for the third.
        List<AdGuideInfo> data = new ArrayList<>(0);

        BaseGuideActionInstructionView firstView = new BaseGuideActionInstructionView(getContext());
        firstView.setContent(R.drawable.ic_follow_car,
                getString(R.string.flying_controller_mode_follow_car_title),
                getString(R.string.flying_controller_mode_follow_car_content),
                getString(R.string.flying_controller_mode_follow_car_guide_title),
                getString(R.string.flying_controller_mode_follow_car_guide_content));
        BaseGuideTipsView secondView = new BaseGuideTipsView(getContext());

        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_1), R.drawable.img_follow_car_tips_one_one));
        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_2), R.drawable.img_follow_car_tips_one_two));
        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_3), R.drawable.img_follow_car_tips_one_three));
        secondView.showGuideTips(data, R.string.flying_controller_mode_follow_car_title);

        BaseGuideTipsView thirdView = new BaseGuideTipsView(getContext());
        // If showGuideTips kept this list instead of reading it at once, clearing it here would
        // also change the second page's items.
        data.clear();
        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_4), R.drawable.img_follow_car_tips_two_one));
        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_5), R.drawable.img_follow_car_tips_two_two));
        data.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_follow_car_6), R.drawable.img_follow_car_tips_two_three));
        thirdView.showGuideTips(data, R.string.advanced_notice);

        // Insertion order is page order: the instruction page at position 0, then the two tips
        // pages at 1 and 2.
        guideViews.add(firstView);
        guideViews.add(secondView);
        guideViews.add(thirdView);

        GuidePagerAdapter adapter = new GuidePagerAdapter(guideViews);
        guideViewPager.setAdapter(adapter);
        // pageChangeListener is a field initializer, so it already exists when this runs during
        // initViews.
        guideViewPager.addOnPageChangeListener(pageChangeListener);
        // Gives the tab bar one indicator per page, three here, matching the adapter's count.
        tabBar.setView(guideViews.size());
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Saves on every toggle, so unchecking writes false back instead of leaving an earlier
        // true in place.
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean(getContext(), "is_follow_car_guide_no_tips", isChecked);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch on the fragment's root view, so taps on empty parts
        // of this overlay do not reach the views beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to true, showing both controls; with no arguments at all
            // neither branch runs and the layout's own visibility stays.
            displayFollowCar = args.getBoolean(DISPLAY_FOLLOW_CAR_KEY, true);
            if (displayFollowCar) {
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
        // Runs the base handler first, then acts only on the two buttons registered in
        // bindListeners; any other id falls through the switch.
        super.onClick(v);
        switch (v.getId()) {
            // Both cases cast the host to HomePageActivity, so this fragment must be shown inside
            // that activity, and getActivity must not be null when a click arrives.
            case R.id.bt_follow_car_guide_close:
                ((HomePageActivity)getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
            case R.id.bt_follow_car_guide_confirm:
                // The broadcast goes out before removal, while getContext still returns the
                // attached context.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI"));
                ((HomePageActivity)getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) { }

        @Override
        public void onPageSelected(int i) {
            // Position i is 0-based and follows the order of guideViews, so 0 selects the
            // instruction page's indicator.
            tabBar.setSelected(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) { }
    };

    /**
     * Serves prebuilt views directly: each page object is the View itself, which is why
     * isViewFromObject can compare by identity.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        /**
         * Holds the same list object as the fragment's guideViews, not a copy.
         */
        public List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than throwing.
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (views == null || views.get(position) == null) {
                return null;
            } else {
                // PagerAdapter requires instantiateItem to attach the page to the container
                // itself; the returned view is the key later passed to isViewFromObject and
                // destroyItem.
                container.addView(views.get(position));
                return views.get(position);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (views == null || views.get(position) == null) {
                return;
            } else {
                // The view is only detached, and it stays in the list, so the same instance is
                // added again when the user swipes back to this page.
                container.removeView(views.get(position));
            }
        }
    }
}
