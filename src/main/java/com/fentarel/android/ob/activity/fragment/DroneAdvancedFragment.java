/*
 * Shows the drone's advanced flight modes as a tappable list and sends each tap either to a guide
 * screen or to a local broadcast that opens that mode's UI. loadItems builds itemList from the
 * features ProductManager reports as supported. It runs first in the constructor and again
 * whenever a connected product reports a version change. updateList then picks a grid or linear
 * layout, builds a new adapter and attaches modeSelectListener. When no mode is supported, a tip
 * is posted and the host activity closes the fragment if it is shown; the product listener added
 * in bindListeners is removed in onDestroyView.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.luck.picture.lib.decoration.RecycleViewDivider;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.adapter.AdvancedFunctionAdapter;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.entity.AdvancedItemInfo;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.view.TipsList;

import java.util.ArrayList;
import java.util.List;

public class DroneAdvancedFragment extends BaseFragment {
    /**
     * Area outside the list; a tap on it removes this fragment through the host activity.
     */
    private View overlayView;
    private RecyclerView listView;
    /**
     * Supported modes in display order; loadItems clears and refills this same instance, and each
     * new adapter is given it.
     */
    private List<AdvancedItemInfo> itemList;
    private AdvancedFunctionAdapter adapter;

    /**
     * Divider decorations are created only in grid mode and set back to null in linear mode, so
     * the next switch to grid builds fresh ones.
     */
    private RecycleViewDivider horizontalDivider;
    private RecycleViewDivider verticalDivider;

    /**
     * Guide and selection screens are created on the first tap of their mode and reused for later
     * taps.
     */
    private SelectVisualFollowFragment visualFollowGuideFragment;
    private SelectOneMovieFragment autoMovieGuideFragment;
    private WayPointGuideFragment waypointGuideFragment;
    private JourneyGuideFragment journeyGuideFragment;
    private OribitPoiGuideFragment orbitPoiGuideFragment;
    private CinemaModeGuideFragment cinemaModeGuideFragment;
    private FollowCarGuideFragment followCarGuideFragment;

    /**
     * Builds the item list at construction, before any view exists, so canShow can answer before
     * the fragment's views are created.
     */
    public DroneAdvancedFragment() {
        loadItems();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_drone_advanced);
    }

    @Override
    protected void initViews() {
        overlayView = findView(R.id.view_overlay);
        listView = (RecyclerView) findView(R.id.list_ad_item);

        // Runs after both views are found because updateList configures listView; it may close
        // this fragment at once if no mode is supported.
        updateList();
    }

    /**
     * Each entry's first argument is both the feature id checked against ProductManager and the
     * type later passed to onFeatureClick, so the two must stay in step. The order of the checks
     * is the order on screen. Clearing rather than replacing keeps the same list instance.
     */
    private void loadItems() {
        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<>();
        }

        if (ProductManager.getInstance().isFeatureSupported(302)) {
            itemList.add(new AdvancedItemInfo(302, R.string.drone_mode_round_trip, R.drawable.btn_round_trip_mode_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(301)) {
            itemList.add(new AdvancedItemInfo(301, R.string.drone_mode_surround, R.drawable.btn_surround_mode_selector));
        }

        // orbit me and GPS follow: the host opens them on OPEN_ORIBIT_ME_UI / OPEN_GPS_FOLLOW_UI
        if (ProductManager.getInstance().isFeatureSupported(304)) {
            itemList.add(new AdvancedItemInfo(304, R.string.drone_mode_surround_me, R.drawable.btn_surround_mode_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(303)) {
            itemList.add(new AdvancedItemInfo(303, R.string.drone_mode_visual_follow, R.drawable.btn_visual_follow_mode_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(305)) {
            itemList.add(new AdvancedItemInfo(305, R.string.drone_mode_gps_follow, R.drawable.btn_follow_car_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(307)) {
            itemList.add(new AdvancedItemInfo(307, R.string.flying_controller_mode_auto_movie_title, R.drawable.btn_one_movie_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(16)) {
            itemList.add(new AdvancedItemInfo(16, R.string.flying_controller_mode_cinema_title, R.drawable.btn_cinema_mode_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(308)) {
            itemList.add(new AdvancedItemInfo(308, R.string.flying_controller_mode_waypoint_title, R.drawable.btn_waypoints_mode_selector));
        }

        if (ProductManager.getInstance().isFeatureSupported(312)) {
            // An unsupported feature adds no entry; if every check fails the list stays empty and
            // canShow rejects it.
            itemList.add(new AdvancedItemInfo(312, R.string.drone_mode_follow_car, R.drawable.btn_follow_car_selector));
        }
    }

    /**
     * Returns false and posts an info tip when the list is null or empty, for example when the
     * product supports none of the nine checked features; otherwise returns true. It does not
     * reload the list itself.
     */
    public boolean canShow() {
        if ((itemList == null) || (itemList.size() == 0)) {
            TipsList.postInfo(GeneralHelper.getString(R.string.drone_mode_support_none));
            return false;
        }
        return true;
    }

    // More than four modes are shown as a two-column grid, otherwise as a single list.
    private void updateList() {
        // The tip is already posted by canShow; the host is asked to close this fragment only when
        // it is currently shown under the tag DroneAdvancedFragment.
        if (!canShow()) {
            if (isFragmentShown("DroneAdvancedFragment")) {
                ((HomePageActivity) getActivity()).closeAdvancedFragment();
            }
            return;
        }

        // Five or more items give a two-column grid, for example 5 modes fill three rows of 2, 2
        // and 1. Exactly four items stay in a single column.
        if (itemList.size() > 4) {
            listView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            if (verticalDivider == null) {
                // Both dividers have thickness 1 and the gallery_divider color, one per
                // orientation, so grid cells are separated in both directions.
                verticalDivider = new RecycleViewDivider(getContext(), LinearLayout.VERTICAL, 1, getResources().getColor(R.color.gallery_divider));
            }
            if (horizontalDivider == null) {
                horizontalDivider = new RecycleViewDivider(getContext(), LinearLayout.HORIZONTAL, 1, getResources().getColor(R.color.gallery_divider));
            }
            // Each call in grid mode attaches the cached decorations to the view exactly once.
            listView.removeItemDecoration(verticalDivider);
            listView.removeItemDecoration(horizontalDivider);
            // addItemDecoration does not check for an existing copy, so the removals above are
            // what keep repeated updates from stacking dividers.
            listView.addItemDecoration(verticalDivider);
            listView.addItemDecoration(horizontalDivider);
        } else {
            // Linear mode shows no dividers; any left from an earlier grid layout are removed so
            // they do not draw between list rows.
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            if (verticalDivider != null) {
                listView.removeItemDecoration(verticalDivider);
                verticalDivider = null;
            }
            if (horizontalDivider != null) {
                listView.removeItemDecoration(horizontalDivider);
                horizontalDivider = null;
            }
        }

        // A new adapter is built on every update so it reflects the refilled list. The click
        // listener must be set on this new instance, or taps on the items would do nothing.
        adapter = new AdvancedFunctionAdapter(getContext(), itemList);

        listView.setAdapter(adapter);

        adapter.setOnFeatureClickListener(modeSelectListener);
    }

    @Override
    protected void bindListeners() {
        overlayView.setOnClickListener(overlayClickListener);

        // This registration is paired with the removal in onDestroyView.
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
    }

    /**
     * Maps a tapped mode type to its screen. Most types check a per-mode "no tips" preference.
     * While it is false, the mode's guide fragment is shown in top_container; once it is true, a
     * local broadcast asks the host to open the mode UI directly.
     */
    private AdvancedFunctionAdapter.OnFeatureClickListener modeSelectListener = new AdvancedFunctionAdapter.OnFeatureClickListener() {
        @Override
        public void onFeatureClick(int type) {
            // Taps that arrive after the fragment is detached are dropped, because the activity
            // cast and the context used below need an attached fragment.
            if (getActivity() == null) {
                return;
            }
            switch (type) {
                case 16: //Cinema
                    if (!PreferenceUtils.loadBoolean(getContext(), "is_cinema_mode_guide_no_tips")) {
                        if (cinemaModeGuideFragment == null) {
                            cinemaModeGuideFragment = CinemaModeGuideFragment.newInstance(true);
                        }
                        // The isAdded check stops a quick double tap from adding the same cached
                        // guide fragment twice.
                        if (!cinemaModeGuideFragment.isAdded()) {
                            ((HomePageActivity) getActivity()).showFragment(cinemaModeGuideFragment,
                                    R.id.top_container, R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out,
                                    CinemaModeGuideFragment.TAG, true);
                        }
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_CINEMA_MODE_UI"));
                    }
                    break;
                case 301:
                    if (!PreferenceUtils.loadBoolean(getContext(), "is_orbit_poi_guide_no_tips")) {
                        if (orbitPoiGuideFragment == null) {
                            orbitPoiGuideFragment = OribitPoiGuideFragment.newInstance(true);
                        }
                        if (!orbitPoiGuideFragment.isAdded()) {
                            ((HomePageActivity) getActivity()).showFragment(orbitPoiGuideFragment, R.id.top_container,
                                    R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out, OribitPoiGuideFragment.TAG, true);
                        }
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ORIBIT_POI_UI"));
                    }
                    break;
                // Orbit me has no guide step and always broadcasts.
                case 304:
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ORIBIT_ME_UI"));
                    break;
                // GPS follow likewise always broadcasts without a guide.
                case 305:
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI"));
                    break;
                case 302:
                    if (!PreferenceUtils.loadBoolean(getContext(), "is_journey_guide_no_tips")) {
                        if (journeyGuideFragment == null) {
                            journeyGuideFragment = JourneyGuideFragment.newInstance(true);
                        }
                        if (!journeyGuideFragment.isAdded()) {
                            ((HomePageActivity) getActivity()).showFragment(journeyGuideFragment, R.id.top_container,
                                    R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out, JourneyGuideFragment.TAG, true);
                        }
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_JOURNEY_UI"));
                    }
                    break;
                case 312:
                    if (!PreferenceUtils.loadBoolean(getContext(), "is_follow_car_guide_no_tips")) {
                        if (followCarGuideFragment == null) {
                            followCarGuideFragment = FollowCarGuideFragment.newInstance(true);
                        }
                        if (!followCarGuideFragment.isAdded()) {
                            ((HomePageActivity) getActivity()).showFragment(followCarGuideFragment, R.id.top_container,
                                    R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out, FollowCarGuideFragment.TAG, true);
                        }
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI"));
                    }
                    break;
                // Visual follow, like auto movie below, always opens its selection fragment and
                // has no preference check or broadcast path.
                case 303:
                    if (visualFollowGuideFragment == null) {
                        visualFollowGuideFragment = new SelectVisualFollowFragment();
                    }
                    if (!visualFollowGuideFragment.isAdded()) {
                        ((HomePageActivity) getActivity()).showFragment(visualFollowGuideFragment,
                                R.id.top_container, R.animator.slide_vertical_bottom_in,
                                R.animator.slide_vertical_bottom_out,
                                SelectVisualFollowFragment.tag, true);
                    }
                    break;
                case 307:
                    if (autoMovieGuideFragment == null) {
                        autoMovieGuideFragment = new SelectOneMovieFragment();
                    }
                    if (!autoMovieGuideFragment.isAdded()) {
                        ((HomePageActivity) getActivity()).showFragment(autoMovieGuideFragment,
                                R.id.top_container, R.animator.slide_vertical_bottom_in,
                                R.animator.slide_vertical_bottom_out,
                                SelectOneMovieFragment.tag, true);
                    }
                    break;
                case 308:
                    if (!PreferenceUtils.loadBoolean(getContext(), "is_waypoint_map_no_tips")) {
                        if (waypointGuideFragment == null) {
                            waypointGuideFragment = WayPointGuideFragment.newInstance(true);
                        }
                        if (!waypointGuideFragment.isAdded()) {
                            ((HomePageActivity) getActivity()).showFragment(waypointGuideFragment, R.id.top_container,
                                    R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out, WayPointGuideFragment.TAG, true);
                        }
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_WAY_POINT_UI"));
                    }
                    break;
                // Any type not listed above is ignored.
                default:
                    break;
            }
        }
    };

    private View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }

            // Only the overlay id is handled; its removal slides this fragment out to the left.
            switch (v.getId()) {
                case R.id.view_overlay:
                    ((HomePageActivity) getActivity()).removeFragment(DroneAdvancedFragment.this,
                            R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out);
                    break;
                default:
                    break;
            }
        }
    };

    private ProductManager.OnProductInfoListener productInfoListener = new ProductManager.OnProductInfoListener() {
        @Override
        public void onGetProductInfo(boolean isConnect, boolean isVersionChange) {
            // Reloads only when a connected product reports a version change. A disconnect or an
            // unchanged version keeps the current list; for example, isConnect true with
            // isVersionChange false returns here.
            if (!isVersionChange || !isConnect) {
                return;
            }
            // loadItems must run before updateList so the layout reflects the new feature set; an
            // empty result closes the fragment through updateList.
            loadItems();
            updateList();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the product listener so a later version change cannot call updateList on a
        // destroyed listView.
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
    }
}
