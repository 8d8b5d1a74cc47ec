/*
 * Menu of live-streaming destinations: YouTube, Facebook and a custom target. The YouTube and
 * Facebook entries become visible only when ProductManager reports feature 703 or 702 as
 * supported. A YouTube click opens a guide in the top container, while the other two post a string
 * on the EventBus. showLiveSettingFragment, subscribed while the fragment is started, turns that
 * string into the matching login screen. The guide posts "youtube" on confirm, so all three
 * destinations reach their login screens through that one method.
 */
package com.fentarel.android.ob.live;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.view.TipsList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveStreamingFragment extends BaseFragment {

    @Override
    protected void initLayout() {
       inflateLayout(R.layout.fragment_live_streaming);
    }

    @Override
    protected void initViews() {
        // The entries are only ever made visible here, never hidden; the custom entry keeps its
        // layout visibility.
        if (ProductManager.getInstance().isFeatureSupported(703)) {
            findView(R.id.layout_living_setting_youtube).setVisibility(View.VISIBLE);
        }
        if (ProductManager.getInstance().isFeatureSupported(702)) {
            findView(R.id.layout_living_setting_facebook).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void bindListeners() {
        findView(R.id.layout_living_setting_youtube).setOnClickListener(this);
        findView(R.id.layout_living_setting_facebook).setOnClickListener(this);
        findView(R.id.layout_living_setting_customed).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // When this check reports visible, a live-in-progress tip is shown and no destination
        // opens.
        if (LiveDetailFragment.newInstance(null, null).isVisible()) {
            TipsList.postInfo(getResources().getString(R.string.live_in_progress));
        } else {
            switch (v.getId()) {
                case R.id.layout_living_setting_youtube:
                    replaceTopFragment(new LiveYouTubeGuideFragment());
                    break;
                case R.id.layout_living_setting_facebook:
                    // Facebook and custom go through the bus rather than opening directly, so they
                    // share showLiveSettingFragment with the guide's confirm path.
                    EventBus.getDefault().post("facebook");
                    break;
                case R.id.layout_living_setting_customed:
                    EventBus.getDefault().post("custom");
                    break;
            }
        }

    }

    /**
     * Slides the given fragment in through HomePageActivity's top container, above this menu.
     */
    private void replaceTopFragment(Fragment fragment) {
        ((HomePageActivity)getActivity()).showFragment(fragment, R.id.top_container, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out, "", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so strings posted while the fragment is
        // stopped are not handled here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every String posted on the default bus; only youtube, custom and facebook act. Each
     * adds its login fragment to the shared container with a back-stack entry under its own tag,
     * without hiding this menu. Afterwards the system settings view is refreshed if it is shown.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void showLiveSettingFragment(String data) {
        if ((data.equals("youtube")) || (data.equals("custom")) || (data.equals("facebook"))) {
            if (getActivity() != null) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                switch (data){
                    case "youtube":
                        fragmentTransaction.add(R.id.ota_fragment_container, YouTubeLoginFragment.newInstance(), "LiveYouTubeLoginFragment");
                        fragmentTransaction.addToBackStack("LiveYouTubeLoginFragment");
                        break;
                    case "facebook":
                        fragmentTransaction.add(R.id.ota_fragment_container, LiveFacebookLoginFragment.newInstance(), "LiveFBLoginFragment");
                        fragmentTransaction.addToBackStack("LiveFBLoginFragment");
                        break;
                    case "custom":
                        fragmentTransaction.add(R.id.ota_fragment_container, LiveCustomLoginFragment.newInstance(), "LiveCustomLoginFragment");
                        fragmentTransaction.addToBackStack("LiveCustomLoginFragment");
                        break;
                }

                fragmentTransaction.commit();
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
                }
            }
        }
    }
}
