/*
 * Shows a three-page swipeable guide for movie scene 1 or 2 and lets the user close it, turn off
 * its tips, or confirm to open that scene. newInstance stores the scene and a display flag in the
 * arguments. onActivityCreated reads them back, builds the pages through setupScene and shows or
 * hides the checkbox and confirm button, so the view fields from initViews must already be set. A
 * page-change listener keeps the tab bar on the current page. Confirm either sends a local
 * broadcast to open the scene or only removes the guide, depending on whether a fragment tagged
 * "OneMovieFragment" is shown and which mode it holds.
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
import com.fentarel.android.ob.activity.OneMovieFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.entity.AdGuideInfo;
import com.fentarel.android.ob.view.AdGuideTabBar;
import com.fentarel.android.ob.view.BaseGuideActionInstructionView;
import com.fentarel.android.ob.view.BaseGuideTipsView;

import java.util.ArrayList;
import java.util.List;

public class OneMovieSceneGuideFragment extends BaseFragment{

    private Button confirmButton;
    private Button closeButton;
    private CheckBox noTipsCheckBox;
    private ViewPager viewPager;
    private AdGuideTabBar tabBar;
    /**
     * Scene number from the arguments. Only 1 and 2 choose content in setupScene and a preference
     * key in the checkbox listener.
     */
    private int movieScene;
    /**
     * When false, the checkbox and confirm button are hidden, leaving only close.
     */
    private boolean displayOneMovie;

    /**
     * These keys must match the ones read in onActivityCreated. The scene key is also the extra
     * name on the open broadcast.
     */
    public static OneMovieSceneGuideFragment newInstance(int movieScene, boolean displayOneMovie) {
        OneMovieSceneGuideFragment fragment = new OneMovieSceneGuideFragment();
        Bundle args = new Bundle();
        args.putInt("one_movie_key", movieScene);
        args.putBoolean("display_one_movie_key", displayOneMovie);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_one_movie_scene_guide);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_guide_close);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_guide_no_tips);
        confirmButton = (Button) findView(R.id.bt_guide_confirm);
        viewPager = (ViewPager) findView(R.id.viewpager_ad_guide);
        tabBar = (AdGuideTabBar) findView(R.id.tab_bar_ad_guide);

        // The lambda forwards each event on the root view to consumeTouch.
        findView(R.id.rootView).setOnTouchListener((v, event) -> consumeTouch(v,event));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }
        // Missing keys fall back to scene 1 and to showing the confirm controls. With no arguments
        // bundle the method has already returned, so no pages are built and movieScene stays 0.
        movieScene = bundle.getInt("one_movie_key",1);
        displayOneMovie = bundle.getBoolean("display_one_movie_key", true);
        setupScene(movieScene);

        if (displayOneMovie) {
            noTipsCheckBox.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            noTipsCheckBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }

    }

    /**
     * Both scenes get the same three pages in order: action instructions, tips, then advanced
     * tips. For any other scene the three views are still added to the pager, but none gets
     * content.
     */
    private void setupScene(int movieScene) {
        List<View> pages = new ArrayList<>(0);
        // One list serves both image-and-text pages. It is cleared and refilled before the
        // advanced page is built.
        List<AdGuideInfo> guideInfos = new ArrayList<>(0);
        List<String> texts = new ArrayList<>(0);
        BaseGuideActionInstructionView touchScreenTips = new BaseGuideActionInstructionView(getContext());
        BaseGuideTipsView tips = new BaseGuideTipsView(getContext());
        BaseGuideTipsView tipsAdvanced = new BaseGuideTipsView(getContext());

        if (movieScene == 1) {
            touchScreenTips.setContent(R.drawable.img_movie_scene1_one, getString(R.string.flying_controller_mode_auto_movie_scene_1_title), getString(R.string.flying_controller_mode_auto_movie_scene_1_content), getString(R.string.flying_controller_mode_auto_movie_scene_1_guide_title), getString(R.string.flying_controller_mode_auto_movie_scene_1_guide_content));

            texts.add(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_1_1));
            texts.add(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_1_2));
            texts.add(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_1_3));
            // Scene 1's second page takes three step texts and a single image, not image-and-text
            // pairs.
            tips.showStepTexts(texts, R.string.drone_mode_movie_scene1, R.drawable.img_movie_scene1_two);

            // The list is still empty in scene 1 at this point, so this clear has no effect.
            guideInfos.clear();
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_1_4), R.drawable.img_movie_scene1_three_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_1_5), R.drawable.img_movie_scene1_three_two));
            tipsAdvanced.showGuideTips(guideInfos,R.string.advanced_notice);

        } else if (movieScene == 2) {
            touchScreenTips.setContent(R.drawable.img_movie_scene2_one, getString(R.string.flying_controller_mode_auto_movie_scene_2_title), getString(R.string.flying_controller_mode_auto_movie_scene_2_content), getString(R.string.flying_controller_mode_auto_movie_scene_2_guide_title), getString(R.string.flying_controller_mode_auto_movie_scene_2_guide_content));

            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_2_1), R.drawable.img_movie_scene2_two_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_2_2), R.drawable.img_movie_scene2_two_two));
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_2_3), R.drawable.img_movie_scene2_two_three));
            tips.showGuideTips(guideInfos,R.string.drone_mode_movie_scene2);

            // Drops the three scene-2 entries given to tips before adding the two advanced
            // entries.
            guideInfos.clear();
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_2_4), R.drawable.img_movie_scene1_three_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.flying_controller_mode_introduction_auto_movie_scene_2_5), R.drawable.img_movie_scene2_three_two));
            tipsAdvanced.showGuideTips(guideInfos,R.string.advanced_notice);
        }

        pages.add(touchScreenTips);
        pages.add(tips);
        pages.add(tipsAdvanced);

        GuidePageAdapter adapter = new GuidePageAdapter(pages);
        viewPager.setAdapter(adapter);
        // onPageSelected passes the pager position straight to the tab bar, so both use the same
        // index.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // One tab slot per page, 3 here, so indexes 0 to 2 from the pager all have a slot.
        tabBar.setView(pages.size());
    }

    /**
     * Close and confirm both go to this fragment's onClick. The checkbox listener reads movieScene
     * when the box changes, which is after onActivityCreated has set it.
     */
    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (movieScene == 1) {
                    PreferenceUtils.saveBoolean(getContext(), "is_one_movie_scene1_guide_no_tips", isChecked);
                }else if (movieScene == 2) {
                    // Any scene other than 1 or 2 saves nothing.
                    PreferenceUtils.saveBoolean(getContext(), "is_one_movie_scene2_guide_no_tips", isChecked);
                }
            }
        });
    }

    /**
     * Only page selection does work here. The scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {
            tabBar.setSelected(position);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        public void onPageScrollStateChanged(int state) { }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            default:
                break;
            case R.id.bt_guide_close:
                removeSelf();
                break;
            case R.id.bt_guide_confirm:
                // With no activity, or no fragment shown under that tag, the scene is requested
                // only through the broadcast.
                if (null == getActivity() || !isFragmentShown("OneMovieFragment")) {
                    sendOpenBroadcast(movieScene);
                    return;
                }
                // Same tag that isFragmentShown checked. A null result falls through to removeSelf
                // below.
                OneMovieFragment one = (OneMovieFragment)getActivity().getSupportFragmentManager().findFragmentByTag("OneMovieFragment");
                // A OneMovieFragment showing another scene is exited and told to open this one.
                // If it already shows this scene, only the guide closes.
                if (null != one && one.getMovieMode() != movieScene) {
                    ((HomePageActivity)getActivity()).exitAdvancedMode();
                    sendOpenBroadcast(movieScene);
                    return;
                }
                // Reached when the shown OneMovieFragment already reports this scene as its mode,
                // or the lookup returned null.
                removeSelf();
                break;
        }
    }

    /**
     * Sends on the app-local broadcast bus, with the scene under the same key as the arguments,
     * then closes the guide.
     */
    private void sendOpenBroadcast(int movieScene) {
        Intent intent = new Intent("com.fentarel.android.action.OPEN_ONE_MOVIE_UI");
        intent.putExtra("one_movie_key",movieScene);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        removeSelf();
    }

    /**
     * Removal goes through HomePageActivity with vertical slide animators, so the host activity
     * must be of that type.
     */
    private void removeSelf() {
        ((HomePageActivity)getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
    }

    // Swallows every touch so it does not reach the views underneath.
    private static boolean  consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Serves views that were built in advance. Each page object is the View itself, which is why
     * isViewFromObject compares by identity.
     */
    public class GuidePageAdapter extends PagerAdapter {

        public List<View> pages;

        public GuidePageAdapter(List<View> paramList) {
            pages = paramList;
        }

        public int getCount() {
            // A null list gives an empty pager.
            return pages == null ? 0: pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null slot gives a null page object and attaches nothing.
            if (null == pages || null == pages.get(position)) return null;
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the same prebuilt instance, which instantiateItem can add again when the
            // user swipes back.
            if (null == pages || null == pages.get(position)) return;
            container.removeView(pages.get(position));
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
