/*
 * Shows a share menu over an activity's layout, listing only installed apps whose share activity
 * matches a keyword row, then sends a file to the app the user picks. Callers first call
 * prepareShare, which records the path, picks a video or image MIME type and queries matching
 * activities. They then call showMenu, which fills the adapter and sizes the horizontal grid.
 * Tapping an item sends an ACTION_SEND intent to that activity's component, with the file as
 * EXTRA_STREAM. Both grids share one adapter, and updateLayout shows the vertical menu in
 * landscape and the horizontal strip in portrait.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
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

import com.fentarel.mediaeditor.videoeditor.adapter.ArrayListAdapter;
import com.fentarel.fentarel.mediaeditor.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryShareManager implements View.OnClickListener, AdapterView.OnItemClickListener {
    /* 要增加支持的分享应用在这里添加 */
    private static final String[][] SHARE_TARGET_KEYWORDS = {
            {"facebook.composer", ".shareintent"},
            {"instagram", ".sharehandleractivity"},
            {"twitter", ".composeractivity"},
            {"youtube", "youtube"},
            {"whatsapp", "whatsapp"},
            {"sina.weibo", ".composerdispatchactivity"},
            {"tencent.mm", ".shareimgui"},
            {"tencent.mm", ".sharetotimelineui"},
            {"tencent.mobileqq", ".jumpactivity"},
            {"qzone", "qzone"},
            {"youku", "youku"}
    };

    /**
     * Indexed by keyword-table row, as is SHARE_LABEL_RES, so all three arrays must keep the same
     * order and length. Two rows share a first keyword and differ only by activity name, so they
     * yield two separate entries.
     */
    private static final int[] SHARE_ICON_RES = {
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
    /* 分享标题和ICON需一一对应 */
    private static final int[] SHARE_LABEL_RES = {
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
            R.string.gallery_share_app_youku
    };

    /* UI Views */
    private WeakReference<Context> contextRef;
    private RelativeLayout shareContainer;
    private LinearLayout verticalMenu;
    private HorizontalScrollView horizontalMenu;
    private GridView horizontalGrid;
    private ShareTargetAdapter adapter;
    /**
     * Default in pixels; bindViews replaces it with one fifth of the display width in portrait or
     * height in landscape, so 1080 px gives 216.
     */
    private int columnWidth = 216;

    /**
     * Set by prepareShare and read later by queryShareTargets and onItemClick.
     */
    private String shareAction, filePath, mimeType;
    /**
     * Null until prepareShare runs, and null again after hideMenu.
     */
    private ArrayList<ShareTarget> targets;

    public GalleryShareManager(Context context){
        // A weak reference keeps this manager from holding the activity alive; later code checks
        // or dereferences get() each time.
        contextRef = new WeakReference<>(context);
        bindViews();
    }

    private void bindViews() {
        // Without a live Activity no views are bound and adapter stays null, which makes showMenu
        // return false.
        if(contextRef.get() == null || !(contextRef.get() instanceof Activity)) {
            return;
        }
        Activity own = (Activity)contextRef.get();
        shareContainer = (RelativeLayout)own.findViewById(R.id.gallery_share);
        // The backdrop container listens for clicks so that tapping outside the menu closes it;
        // see onClick.
        shareContainer.setOnClickListener(this);
        verticalMenu = (LinearLayout)own.findViewById(R.id.share_menu);
        // Registering a listener makes each menu clickable, so taps on a menu are consumed there
        // and never reach the container; onClick ignores these ids.
        verticalMenu.setOnClickListener(this);
        GridView grid = (GridView)own.findViewById(R.id.share_grid_view);
        adapter = new ShareTargetAdapter();
        // Both grids use this one adapter, so a single addItem shows up in both menus.
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        horizontalMenu = (HorizontalScrollView)own.findViewById(R.id.horizontal_share_menu);
        horizontalMenu.setOnClickListener(this);
        horizontalGrid = (GridView)own.findViewById(R.id.horizontal_share_grid_view);
        horizontalGrid.setAdapter(adapter);
        horizontalGrid.setOnItemClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        own.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if(own.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnWidth = dm.heightPixels /5;
        }else {
            columnWidth = dm.widthPixels /5;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Relies on prepareShare having already set shareAction, mimeType and filePath.
        Intent intent = new Intent(shareAction);
        ShareTarget item = adapter.getItem(i);
        intent.setComponent(new ComponentName(item.packageName, item.className));
        intent.setType(mimeType);

        File file = new File(filePath);
        Uri uri;
        // From API 24 the file is exposed through a FileProvider content URI with grant flags; the
        // authority string must match a provider declared in the manifest. Older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(contextRef.get(),
                    "com.fentarel.android.ob.flightlog.fileprovider",
                    file);
        } else {
            uri = Uri.fromFile(file);
        }
        if(uri == null) {
            Log.w("GalleryShareManager", "Media file URI for sharing is null!");
            return;
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        contextRef.get().startActivity(intent);
    }

    /**
     * @return 0 成功, 1 文件路径为空, 2 没有可用的分享应用
     */
    public int prepareShare(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            return 1;
        }
        this.filePath = filePath;
        this.shareAction = Intent.ACTION_SEND;
        this.mimeType = filePath.toLowerCase().matches(".*\\.(mp4|mov)$") ? "video/*" : "image/*";
        // The query uses the chosen MIME type, so image and video shares can list different apps.
        targets = queryShareTargets();
        if(targets == null || targets.size() == 0) {
            return 2;
        }
        return 0;
    }

    public boolean showMenu() {
        if(TextUtils.isEmpty(filePath)) {
            return false;
        }

        // Fails when prepareShare has not produced targets, or when bindViews found no Activity
        // and left adapter null.
        if(targets == null || adapter == null) {
            return false;
        }

        // Items are appended; the adapter is emptied only by hideMenu.
        for (ShareTarget item : targets) {
            adapter.addItem(item);
        }
        ViewGroup.LayoutParams params = horizontalGrid.getLayoutParams();
        // The grid is exactly as wide as all its columns and has one column per item, so it forms
        // a single row scrolled by the HorizontalScrollView; 6 targets at 216 px make it 1296 px
        // wide.
        params.width = columnWidth*adapter.getCount();
        horizontalGrid.setLayoutParams(params);
        horizontalGrid.setColumnWidth(columnWidth);
        horizontalGrid.setNumColumns(adapter.getCount());
        adapter.notifyDataSetChanged();
        shareContainer.setVisibility(View.VISIBLE);
        if(contextRef.get() != null) {
            // Chooses which menu to show for the current orientation; skipped when the activity is
            // gone.
            updateLayout(contextRef.get().getResources().getConfiguration().orientation);
        }
        return true;
    }

    private void hideMenu() {
        // Clearing targets makes a later showMenu return false until prepareShare runs again.
        shareContainer.setVisibility(View.GONE);
        adapter.clear();
        targets = null;
    }

    public void updateLayout(int orientation) {
        // Acts only while the container is visible, so a rotation while the menu is hidden changes
        // nothing; callers pass the new orientation after a configuration change.
        if (shareContainer.getVisibility()==View.VISIBLE){
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                horizontalMenu.setVisibility(View.GONE);
                verticalMenu.setVisibility(View.VISIBLE);
            }else {
                verticalMenu.setVisibility(View.GONE);
                horizontalMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    private ArrayList<ShareTarget> queryShareTargets() {
        // Uses the same action and type as the intent sent in onItemClick, so every matched
        // activity can receive that intent.
        Intent intent = new Intent(shareAction, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);

        PackageManager manager = null;
        List<ResolveInfo> info = null;
        if(contextRef.get() != null) {
            manager = contextRef.get().getPackageManager();
            info = manager.queryIntentActivities(intent, 0);
        }
        // Without a live context info stays null and null is returned, which prepareShare reports
        // as code 2.
        if (info == null) {return null;}

        ArrayList<ShareTarget> infos = new ArrayList<>();
        for (ResolveInfo n : info) {
            ShareTarget target = new ShareTarget();
            target.packageName = n.activityInfo.packageName;

            // An activity is kept only if its lowercased class name contains every keyword of some
            // row. The first matching row sets its label and icon, and activities that match no
            // row are dropped.
            for (int m =0; m<SHARE_TARGET_KEYWORDS.length; m++) {
                boolean collect = true;
                for (int i = 0; i < SHARE_TARGET_KEYWORDS[m].length; i++) {
                    if(!n.activityInfo.name.toLowerCase().contains(SHARE_TARGET_KEYWORDS[m][i])) {
                        collect = false;
                        break;
                    }
                }
                if (collect) { // Activity名称包含该组的全部关键字
                    target.labelResId = SHARE_LABEL_RES[m];//设置名称ID
                    target.className = n.activityInfo.name;//设置Activity名称
                    target.label = n.loadLabel(manager).toString();//设置名称
                    // The icon comes from this app's own resources for the matched row, not from
                    // the target app.
                    target.icon = contextRef.get().getResources().getDrawable(SHARE_ICON_RES[m]);
                    infos.add(target);
                    break;
                }
            }
        }
        return infos;
    }

    @Override
    public void onClick(View view) {
        // 只有点击菜单外的背景区域才关闭分享菜单
        int id = view.getId();
        // Only the backdrop's id closes the menu.
        if (id == R.id.gallery_share) {
            hideMenu();
        }
    }

    private class ShareTargetAdapter extends ArrayListAdapter<ShareTarget> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (contextRef.get() == null) {
                return convertView;
            }
            TextView label;
            if (convertView == null) {
                convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.gallery_share_menu_item, parent, false);
                label = (TextView) convertView.findViewById(R.id.txt_share_app);
                convertView.setTag(label);
            } else {
                label = (TextView) convertView.getTag();
            }
            // Items are centred vertically in the horizontal strip and placed at the bottom in the
            // vertical menu.
            if(horizontalMenu.getVisibility() == View.VISIBLE) {
                ((RelativeLayout) convertView).setGravity(Gravity.CENTER_VERTICAL);
            }else{
                ((RelativeLayout) convertView).setGravity(Gravity.BOTTOM);
            }
            ShareTarget item = getItem(position);

            if (item == null) {
                return convertView;
            }

            label.setText(contextRef.get().getResources().getString(item.labelResId));
            // setCompoundDrawables draws nothing without bounds, so the icon's minimum size is set
            // first.
            item.icon.setBounds(0, 0, item.icon.getMinimumWidth(), item.icon.getMinimumHeight());
            label.setCompoundDrawables(null, item.icon, null, null);//图标显示在上面
            return convertView;
        }
    }

    private class ShareTarget {
        int labelResId;
        String label;
        String packageName;
        String className;
        Drawable icon;
    }
}
