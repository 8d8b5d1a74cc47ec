/*
 * Builds a share panel for selected gallery items, limited to a fixed set of recognised apps. A
 * caller first runs prepareShare, or shareItem for one item. That picks the send action and MIME
 * type, queries installed activities for that type and keeps only those matching shareAppMatchers.
 * showPanel then loads those targets into one adapter shared by two grids and makes the panel
 * visible. Tapping a target sends an explicit intent to that activity, and tapping the background
 * clears the selection and targets, so the next share starts again with prepareShare.
 */
package com.fentarel.android.gallery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryShareManager implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "GalleryShareManager";

    /**
     * One share destination: the resolved activity to launch, plus the label resource and icon
     * taken from this class's tables.
     */
    private class ShareTarget {
        String packageName;
        int labelResId;
        String activityName;
        String label;
        Drawable icon;
    }

    /**
     * shareAppLabels, shareAppIcons and shareAppMatchers are parallel: matcher row i selects label
     * i and icon i, so all three must keep the same length and order.
     */
    private static final int[] shareAppLabels = {
            R.string.gallery_share_app_facebook,
            R.string.gallery_share_app_instagram,
            R.string.gallery_share_app_twitter,
            R.string.gallery_share_app_youtube,
            R.string.gallery_share_app_whatsapp,
            R.string.gallery_share_app_sina_weibo,
            R.string.gallery_share_app_wechat,
            R.string.gallery_share_app_moments,
            R.string.gallery_share_app_qq,
            R.string.gallery_share_app_qzone,
            R.string.gallery_share_app_youku,
    };

    private static final int[] shareAppIcons = {
            R.mipmap.ic_gallery_share_facebook,
            R.mipmap.ic_gallery_share_instagram,
            R.mipmap.ic_gallery_share_twitter,
            R.mipmap.ic_gallery_share_youtube,
            R.mipmap.ic_gallery_share_whatsapp,
            R.mipmap.ic_gallery_share_sina_weibo,
            R.mipmap.ic_gallery_share_wechat,
            R.mipmap.ic_gallery_share_moments,
            R.mipmap.ic_gallery_share_qq,
            R.mipmap.ic_gallery_share_qzone,
            R.mipmap.ic_gallery_share_youku,
    };

    /**
     * Every string in a row must occur in the lower-cased activity class name for that row to
     * match; rows are tried in order and the first match wins, which is why entries are written in
     * lower case.
     */
    private static final String[][] shareAppMatchers = {
            {"facebook.composer", ".shareintent"}, // facebook
            {"instagram", ".sharehandleractivity"}, // instagram
            {"twitter", ".composeractivity"}, // twitter
            {"youtube", "youtube"}, // youtube
            {"whatsapp", "whatsapp"}, // whatsapp
            {"sina.weibo", ".composerdispatchactivity"}, // sina weibo
            {"tencent.mm", ".shareimgui"}, // wechat
            {"tencent.mm", ".sharetotimelineui"}, // moments
            {"tencent.mobileqq", ".jumpactivity"}, // qq
            {"qzone", "qzone"}, // qzone
            {"youku", "youku"}, // youku
    };


    private WeakReference<Context> contextRef;

    private RelativeLayout shareLayout;
    private LinearLayout shareMenuLayout;
    private HorizontalScrollView horizontalMenu;
    private GridView horizontalGrid;

    private ArrayList<GalleryItem> selectedItems = new ArrayList<>();
    private ShareAppAdapter adapter;

    private String shareAction;
    private String mimeType;
    private ArrayList<ShareTarget> shareTargets;

    private int columnWidth = 216;


    public GalleryShareManager(Context context) {
        contextRef = new WeakReference<>(context);
        initViews();
    }

    private void initViews() {
        if (contextRef.get() == null || !(contextRef.get() instanceof Activity))
            return;

        Activity activity = (Activity) contextRef.get();
        shareLayout = (RelativeLayout) activity.findViewById(R.id.gallery_share);
        shareLayout.setOnClickListener(this);

        shareMenuLayout = (LinearLayout) activity.findViewById(R.id.share_menu);
        shareMenuLayout.setOnClickListener(this);

        GridView gridView = (GridView) activity.findViewById(R.id.share_grid_view);
        adapter = new ShareAppAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        horizontalMenu = (HorizontalScrollView) activity.findViewById(R.id.horizontal_share_menu);
        horizontalMenu.setOnClickListener(this);

        horizontalGrid = (GridView) activity.findViewById(R.id.horizontal_share_grid_view);
        horizontalGrid.setAdapter(adapter);
        horizontalGrid.setOnItemClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int orientation = activity.getResources().getConfiguration().orientation;
        // Takes widthPixels in portrait and heightPixels in landscape, divided by five: a
        // 1080x1920 portrait screen gives 1080 / 5 = 216, and the same screen in landscape reports
        // 1920x1080 and gives the same 216.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnWidth = dm.heightPixels / 5;
        } else {
            columnWidth = dm.widthPixels / 5;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Action and type come from the last prepareShare call; the component makes the intent
        // explicit so only the tapped activity receives it, and the flag lets that activity read
        // the content URIs.
        Intent intent = new Intent(shareAction);
        ShareTarget shareTarget = adapter.getItem(i);
        intent.setComponent(new ComponentName(shareTarget.packageName, shareTarget.activityName));
        intent.setType(mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // One item goes as a single URI extra and several as a list, matching the ACTION_SEND or
        // ACTION_SEND_MULTIPLE chosen in prepareShare; if any item lacks a URI nothing is sent at
        // all.
        if (selectedItems.size() == 1) {
            Uri uri = selectedItems.get(0).getUri();
            if (uri == null) {
                Log.w(TAG, "Media file URI for sharing is null!");
                return;
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (GalleryItem item : selectedItems) {
                if (item.getUri() == null) {
                    Log.w(TAG, "Media file URI for sharing is null!");
                    return;
                }
                uris.add(item.getUri());
            }
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        contextRef.get().startActivity(intent);
    }

    /**
     * Shares one item through prepareShare and reports only whether it succeeded; the caller still
     * calls showPanel to display the targets.
     */
    public boolean shareItem(GalleryItem item) {

        if (item == null)
            return false;

        ArrayList<GalleryItem> items = new ArrayList<>();
        items.add(item);
        int result = prepareShare(items);
        if (result == 0) {
            return true;
        }
        return false;
    }

    // Return with reuslt code:
    // 0 = no error/success
    // 1 = null or empty selection, can't share nothing
    // 2 = can't find any target, nowhere to share
    // 3 = a video among multiple selected items
    public int prepareShare(ArrayList<GalleryItem> selected) {

        if (selected == null || selected.size() == 0) {
            return 1;
        }

        // 把选择的影像做分享校验

        // 如果选择了多个影像，则分享动作定位动作组(发送多个)
        shareAction = Intent.ACTION_SEND;
        if (selected.size() > 1) {
            shareAction = Intent.ACTION_SEND_MULTIPLE;
        }

        // 媒体类型默认定为所有图片
        mimeType = "image/*";
        // Only the first item with filter 2 matters: with one selected item it switches the type
        // to video and stops, and with several it returns 3 at once, before the target query and
        // without touching the stored selection.
        for (GalleryItem item : selected) {
            if (item.matchesFilter(2)) {
                // 如果包含视频，则媒体类型定为所有视频
                mimeType = "video/*";

                // 如果选择了多个项目并包含了视频，则提示不支持分享多个视频
                if (selected.size() > 1) {
                    return 3;
                }
                break;
            }
        }

        // 分享目标
        shareTargets = queryShareTargets();
        // On any failure the previous selectedItems are kept; they are replaced only once targets
        // are found.
        if (shareTargets == null || shareTargets.size() == 0) {
            return 2;
        }
        selectedItems.clear();
        selectedItems.addAll(selected);
        return 0;
    }

    /**
     * Needs a successful prepareShare since the last hidePanel, otherwise selectedItems is empty
     * or shareTargets is null and this returns false.
     */
    public boolean showPanel() {

        if (selectedItems.size() == 0)
            return false;

        if (shareTargets == null || adapter == null)
            return false;

        for (ShareTarget target : shareTargets) {
            adapter.addItem(target);
        }

        // All targets go into a single row: the grid gets one column per target and is made
        // exactly that wide for the horizontal scroll view, e.g. 4 targets at 216 px give an 864
        // px grid.
        ViewGroup.LayoutParams layoutParams = horizontalGrid.getLayoutParams();
        layoutParams.width = columnWidth * adapter.getCount();
        horizontalGrid.setLayoutParams(layoutParams);
        horizontalGrid.setColumnWidth(columnWidth);
        horizontalGrid.setNumColumns(adapter.getCount());
        adapter.notifyDataSetChanged();

        shareLayout.setVisibility(View.VISIBLE);

        // Runs after the panel is made visible because onOrientationChanged returns early while it
        // is hidden; this picks which of the two menus is shown.
        if (contextRef.get() != null) {
            int orientation = contextRef.get().getResources().getConfiguration().orientation;
            onOrientationChanged(orientation);
        }
        return true;
    }

    /**
     * Clears everything prepareShare and showPanel set up, so the adapter is empty when showPanel
     * adds targets again.
     */
    private void hidePanel() {
        shareLayout.setVisibility(View.GONE);
        selectedItems.clear();
        adapter.clearItems();
        shareTargets = null;
    }

    /**
     * Landscape shows the grid menu and portrait the horizontal strip; both use the same adapter,
     * whose cell gravity depends on which one is visible. Calls while the panel is hidden are
     * ignored.
     */
    public void onOrientationChanged(int orientation) {
        if (shareLayout.getVisibility() != View.VISIBLE)
            return;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizontalMenu.setVisibility(View.GONE);
            shareMenuLayout.setVisibility(View.VISIBLE);
        } else {
            shareMenuLayout.setVisibility(View.GONE);
            horizontalMenu.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    private ArrayList<ShareTarget> queryShareTargets() {

        // find the activities that can handle the share intent, using no data uri but type
        // we will get a list of all activities that can handle our intent
        Intent intent = new Intent(shareAction, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);

        PackageManager packageManager = null;
        List<ResolveInfo> infos = null;
        if (contextRef.get() != null) {
            packageManager = contextRef.get().getPackageManager();
            infos = packageManager.queryIntentActivities(intent, 0);
        }
        if (infos == null) {
            return null;
        }
        ArrayList<ShareTarget> targets = new ArrayList<>();
        // Each resolved activity yields at most one target, from the first matcher row it
        // satisfies; activities matching no row are dropped.
        for (ResolveInfo info : infos) {
            ShareTarget target = new ShareTarget();
            target.packageName = info.activityInfo.packageName;
            // use our define filters to filter out apps with special keyword
            for (int i = 0; i < shareAppMatchers.length; i++) {
                boolean match = true;
                for (int j = 0; j < shareAppMatchers[i].length; j++) {
                    if (!info.activityInfo.name.toLowerCase().contains((shareAppMatchers[i][j]))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    target.labelResId = shareAppLabels[i];
                    target.activityName = info.activityInfo.name;
                    // label keeps the app's own name, but getView shows the string from labelResId
                    // instead.
                    target.label = info.loadLabel(packageManager).toString();
                    // The icon comes from this app's own resources for the matched row, not from
                    // the target app.
                    target.icon = contextRef.get().getResources().getDrawable(shareAppIcons[i]);
                    targets.add(target);
                    break;
                }
            }
        }
        return targets;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Only the background dismisses the panel. The two menus also have this listener, which
        // makes them clickable, so taps on them are consumed here instead of passing through to
        // the background.
        if (id == R.id.gallery_share) {
            hidePanel();
        }
    }

    private class ShareAppAdapter extends GalleryListAdapter<ShareTarget> {

        @Override
        public View getView(int position, View targetView, ViewGroup viewGroup) {

            if (contextRef.get() == null)
                return targetView;

            TextView labelView;
            // The label TextView is stored as the view's tag, so recycled views skip findViewById.
            if (targetView == null) {
                targetView = LayoutInflater.from(contextRef.get()).inflate(
                        R.layout.gallery_share_menu_item, viewGroup, false);
                labelView = (TextView) targetView.findViewById(R.id.txt_share_app);
                targetView.setTag(labelView);
            } else {
                labelView = (TextView) targetView.getTag();
            }
            // Cells are vertically centred in the horizontal strip and bottom-aligned in the grid
            // menu; the inflated root is cast to RelativeLayout, so gallery_share_menu_item must
            // keep that root type.
            if (horizontalMenu.getVisibility() == View.VISIBLE) {
                ((RelativeLayout)targetView).setGravity(Gravity.CENTER_VERTICAL);
            } else {
                ((RelativeLayout)targetView).setGravity(Gravity.BOTTOM);
            }

            ShareTarget target = getItem(position);
            if (target == null)
                return targetView;

            labelView.setText(contextRef.get().getResources().getString(target.labelResId));
            // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to
            // its minimum dimensions and placed above the label.
            target.icon.setBounds(0, 0, target.icon.getMinimumWidth(), target.icon.getMinimumHeight());
            labelView.setCompoundDrawables(null, target.icon, null, null);

            return targetView;
        }
    }
}
