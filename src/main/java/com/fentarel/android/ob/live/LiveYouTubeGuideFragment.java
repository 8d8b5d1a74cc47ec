/*
 * Five-page YouTube live guide shown in the top container of HomePageActivity. initGuides builds
 * one LiveYouTubeGuideItem view per page from a string and an image and hands the views to
 * GuidePagerAdapter. A page listener keeps the AdGuideTabBar indicator on the selected page. Close
 * removes the guide; confirm removes it too and posts "youtube", which LiveStreamingFragment turns
 * into the YouTube login screen.
 */
package com.fentarel.android.ob.live;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.AdGuideTabBar;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LiveYouTubeGuideFragment extends BaseFragment {
	private AdGuideTabBar tabBar;
	private Button closeButton;
	private Button confirmButton;
	private CheckBox noTipsCheck;
	private ViewPager viewPager;

	@Override
	protected void initLayout() {
		inflateLayout(R.layout.fragment_live_youtube_guide);
	}

	@Override
	protected void initViews() {
		closeButton = (Button) findView(R.id.bt_guide_close);
		noTipsCheck = (CheckBox) findView(R.id.cb_guide_no_tips);
		confirmButton = (Button) findView(R.id.bt_guide_confirm);
		viewPager = (ViewPager) findView(R.id.viewpager_ad_guide);
		tabBar = (AdGuideTabBar) findView(R.id.tab_bar_ad_guide);
		initGuides();
	}

	@Override
	protected void bindListeners() {
		closeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_guide_close:
			closeGuide();
			break;
		case R.id.bt_guide_confirm:
			closeGuide();
			// The guide is removed first and the event posted after, so the login screen opens as
			// the guide slides away.
			EventBus.getDefault().post("youtube");
			break;
		}
	}

	private void closeGuide() {
		((HomePageActivity) getActivity()).removeFragment(this, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
	}

	/**
	 * Only page selection is handled: it moves the tab bar highlight to the new index, 0 through
	 * 4.
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			tabBar.setSelected(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void initGuides() {
		List<View> pages = new ArrayList<View>();
		LiveYouTubeGuideItem guide1 = new LiveYouTubeGuideItem(getContext());
		guide1.setContent(getString(R.string.live_youtube_guide_page_1), R.mipmap.ic_youtube_guide_1);
		pages.add(guide1);
		LiveYouTubeGuideItem guide2 = new LiveYouTubeGuideItem(getContext());
		guide2.setContent(getString(R.string.live_youtube_guide_page_2), R.mipmap.ic_youtube_guide_2);
		pages.add(guide2);
		LiveYouTubeGuideItem guide3 = new LiveYouTubeGuideItem(getContext());
		guide3.setContent(getString(R.string.live_youtube_guide_page_3), R.mipmap.ic_youtube_guide_3);
		pages.add(guide3);
		LiveYouTubeGuideItem guide4 = new LiveYouTubeGuideItem(getContext());
		guide4.setContent(getString(R.string.live_youtube_guide_page_4), R.mipmap.ic_youtube_guide_4);
		pages.add(guide4);
		LiveYouTubeGuideItem guide5 = new LiveYouTubeGuideItem(getContext());
		guide5.setContent(getString(R.string.live_youtube_guide_page_5), R.mipmap.ic_youtube_guide_5);
		pages.add(guide5);

		GuidePagerAdapter adapter = new GuidePagerAdapter(pages);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(pageListener);
		// The tab bar receives the page count, 5, one marker per page.
		tabBar.setView(pages.size());
	}

	/**
	 * Adapter over a fixed list of prebuilt views. Each page's key object is its own view, which
	 * is why isViewFromObject compares identity. A view is added to the pager when instantiated
	 * and removed when destroyed, and the same view is reused later.
	 */
	private class GuidePagerAdapter extends PagerAdapter {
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
		public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// For a null entry nothing is added and null is returned as the page key.
			if (pages != null && pages.get(position)!=null) {
				container.addView(pages.get(position));
				return pages.get(position);
			}
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (pages != null && pages.get(position)!=null)  {
				container.removeView(pages.get(position));
			}
		}

	}
}
