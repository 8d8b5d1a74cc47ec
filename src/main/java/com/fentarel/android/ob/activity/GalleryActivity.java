/*
 * Drives a media gallery screen that lists files from a connected drone, from a cache when the
 * drone is not ready, or from local storage, and lets the user select, delete, download, share or
 * uncollect them. Each button click and each GalleryManager or adapter callback becomes a numbered
 * message on galleryHandler, and handleMessage dispatches it, so screen state changes in one
 * place. The handlers share currentSource, currentMode, mediaTypeFilter, selectedItemId and the
 * items selection, and use them to drop pages that are no longer current. Actions that wait for an
 * alert answer, a download or a drone reconnect are remembered in pendingActions and finished or
 * cleared by later messages. initViews posts message 20 to fetch the manager, and the Daemon
 * service connection posts 11 to reload once it connects.
 */
package com.fentarel.android.ob.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.gallery.AlertBoxController;
import com.fentarel.android.gallery.GalleryActivityLayout;
import com.fentarel.android.gallery.GalleryCacheFileDescriptor;
import com.fentarel.android.gallery.GalleryEditedFileDescriptor;
import com.fentarel.android.gallery.GalleryFileDescriptor;
import com.fentarel.android.gallery.GalleryHandler;
import com.fentarel.android.gallery.GalleryItem;
import com.fentarel.android.gallery.GalleryCategoryAdapter;
import com.fentarel.android.gallery.GalleryManager;
import com.fentarel.android.gallery.GalleryProgressBox;
import com.fentarel.android.gallery.GalleryShareManager;
import com.fentarel.android.gallery.GalleryTextView;
import com.fentarel.android.gallery.GroupByMenu;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.service.Daemon;
import fentarel.utils.log.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class GalleryActivity extends BaseActivity
{
    /**
     * Flags for work waiting on an alert answer, a download result or a drone reconnect. They live
     * in pendingActions and are consumed by removePendingAction when the matching reply message
     * arrives.
     */
    private enum PendingAction
    {
        LOADING,
        SHARE,
        DOWNLOADandSHARE,
        DELETE,
        SWITCHtoDRONE,
        SWITCHandDOWNLOAD,
        CANCELCOLLECTION
    }

    /**
     * NONE is the start value; switchSource logs and returns for it, and onDroneStateChanged is
     * what first moves the screen to DRONE or CACHE.
     */
    public enum GallerySource
    {
        NONE,
        DRONE,
        LOCAL,
        CACHE
    }

    /**
     * Set to 1, 2, 3, 4 and 5 by onCreate, onStart, onResume, onPause and onStop; onNoStorageSpace
     * shows its alert only at 2 or 3, that is after onStart and before onPause.
     */
    private int lifecycleState = 0;

    /**
     * Widths for the tab underline drawables: the text bounds of each label, raised to the
     * underline drawable's minimum width. The drone width is recomputed by updateDroneLabel
     * because that label's text switches between the drone and cache strings.
     */
    private int droneUnderlineWidth;
    private int localUnderlineWidth;

    /**
     * Query mode passed to GalleryManager: switchSource sets 1 for DRONE, 4 for CACHE and 3, 5 or
     * 6 for LOCAL by the adapter's local label state. Pages whose mode differs are dropped in
     * onPageLoaded.
     */
    private int currentMode;
    // 1: photos, 2: videos, 15: all
    private int mediaTypeFilter;
    /**
     * Storage id whose drone items are shown; -1 until onPlaybackRequested or
     * onPlaybackEdgeReached sets it. Drone pages keep only items with this id.
     */
    private int selectedItemId;

    /**
     * loadingActive marks an expected drone load and is cleared by the first non-empty drone page.
     * The three enabled flags mirror the bottom-bar icons and gate their clicks; downloadMode
     * false turns the download button into cancel-collection.
     */
    private boolean loadingActive;
    private boolean deleteEnabled;
    private boolean shareEnabled;
    private boolean downloadMode;
    private boolean downloadEnabled;
    /**
     * Read by setSubsidiaryHeight: while true full-sensor rotation is requested, while false
     * sensor landscape is forced.
     */
    private boolean orientationAllowed = true;

    /**
     * Resource strings loaded in initViews and prefixed to the progress box heading and status
     * text.
     */
    private String downloadTitle;
    private String downloadStatus;

    private GalleryActivityLayout activityLayout;
    private RelativeLayout loadingLayout;
    private ObjectAnimator loadingAnimator;
    private ImageButton backButton;
    private TextView photosCountText;
    private TextView videosCountText;
    private LinearLayout centerLabels;
    private GalleryTextView droneLabel;
    private GalleryTextView localLabel;
    private CheckBox selectAllCheckBox;
    private ImageButton cancelEditingButton;
    private TextView selectText;
    private RelativeLayout bottomBar;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private ImageButton downloadButton;
    private TextView noMediaText;
    private ListView contentList;

    private GalleryCategoryAdapter adapter;
    private GalleryProgressBox downloadProgress;
    private AlertBoxController alertHelper;
    private GalleryShareManager shareHelper;
    private GroupByMenu toolbarController;
    /**
     * Snapshot of the currently checked items, replaced on each message 23 by onItemListLoaded.
     * Delete, share, download and uncollect all act on this list rather than querying the adapter.
     */
    private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();;
    private GallerySource currentSource = GallerySource.NONE;
    /**
     * Kept free of duplicates by addPendingAction, so each action is pending at most once and one
     * removePendingAction clears it.
     */
    private ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();

    /**
     * Largest label width measured so far; equalizeLabelWidth uses it to give both tab labels the
     * same width.
     */
    private int maxLabelWidth;
    /**
     * Last readiness reported for the drone. Message 2 uses it to pick DRONE or CACHE when the
     * left tab is tapped; onDroneStateChanged writes it only after reacting.
     */
    private boolean droneConnected = false;
    /**
     * Weak reference to the GalleryManager singleton, created by initManager. Each call through it
     * first checks get() for null and skips the call when the manager is gone.
     */
    private WeakReference<GalleryManager> galleryManagerRef;

    /**
     * On connect, posts message 11 only when no manager has been fetched yet or the singleton
     * differs from the one held, so an unchanged manager is not set up twice.
     */
    private ServiceConnection daemonConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            if (null == galleryManagerRef ||
                !Objects.equals(galleryManagerRef.get(), GalleryManager.getInstance())) {
                galleryHandler.sendMessage(11);
            }
            AppLog.info("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            AppLog.warn("onServiceDisconnected");
        }
    };

    /**
     * Single dispatcher: codes 1 to 10 come from onClick and onResume, 11 and 20 start the
     * manager, 21 to 44 carry the callbacks posted by the listener fields, 1000 and 2000 to 2004
     * settle pending actions, and 3000 to 3003 scroll or change the type filter. Unknown codes are
     * only logged.
     */
    private GalleryHandler galleryHandler = new GalleryHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 11) {
                onServiceReady();
            } else if (msg.what == 1) {
                exitGallery();
            } else if (msg.what == 2) {
                // The left tab means the drone while connected and the cache otherwise.
                switchSource(droneConnected ? GallerySource.DRONE : GallerySource.CACHE);
            } else if (msg.what == 3) {
                switchSource(GallerySource.LOCAL);
            } else if (msg.what == 4) {
                enterSelectMode();
            } else if (msg.what == 5) {
                exitSelectMode();
            } else if (msg.what == 6) {
                onSelectAllChanged();
            } else if (msg.what == 7) {
                confirmDelete();
            } else if (msg.what == 8) {
                onDownloadCollectClick();
            } else if (msg.what == 9) {
                shareSelected();
            } else if (msg.what == 10) {
                refreshList();
            } else if (msg.what == 1000) {
                onShareRequested();
            } else if (msg.what == 2000) {
                clearPendingOperations();
            } else if (msg.what == 2001) {
                onAlertConfirmed();
            } else if (msg.what == 2002) {
                enableDownloadAll();
            } else if (msg.what == 2003) {
                disableDownloadAll();
            } else if (msg.what == 2004) {
                clearSwitchDownload();
            } else if (msg.what == 20) {
                initManager();
            } else if (msg.what == 21) {
                onDroneStateChanged(getBoolArg(msg, false));
            } else if (msg.what == 22) {
                updateCounts((GalleryItem.ItemCounter) takeObject(msg));
            } else if (msg.what == 23) {
                onItemListLoaded((GalleryHandler.FlaggedValue) takeObject(msg));
            } else if (msg.what == 24) {
                onPageLoaded((GalleryHandler.MessageArgs) takeObject(msg));
            } else if (msg.what == 25) {
                applyCounts((GalleryItem.ItemCounter) GalleryHandler.cast(takeObject(msg)));
            } else if (msg.what == 26) {
                onMediaFileDeleted((GalleryHandler.FlaggedValue) takeObject(msg));
            } else if (msg.what == 27) {
                onMediaFileChanged((GalleryItem) takeObject(msg));
            } else if (msg.what == 28) {
                onMediaLoadChanged();
            } else if (msg.what == 29) {
                onLoadFinished(getIntArg(msg, -1));
            } else if (msg.what == 30) {
                showDownloadProgress((GalleryManager.DownloadProgress) takeObject(msg));
            } else if (msg.what == 31) {
                onDownloadFinished(getIntArg(msg, -1));
            } else if (msg.what == 32) {
                onNoStorageSpace();
            } else if (msg.what == 33) {
                setDroneSelectable(getBoolArg(msg, false));
            } else if (msg.what == 34) {
                onPlaybackRequested(getIntArg(msg, -1));
            } else if (msg.what == 35) {
                onPlaybackPositionChanged((GalleryHandler.IntPair) takeObject(msg));
            } else if (msg.what == 36) {
                onPlaybackEdgeReached((GalleryHandler.IntPair) takeObject(msg));
            } else if (msg.what == 37) {
                setShareTarget(getIntArg(msg, -1));
            } else if (msg.what == 38) {
                requestVideoList();
            } else if (msg.what == 39) {
                requestPhotoList();
            } else if (msg.what == 40) {
                switchToLocal();
            } else if (msg.what == 41) {
                switchToEdited();
            } else if (msg.what == 42) {
                switchToCollection();
            } else if (msg.what == 43) {
                onCollectionToggled(getBoolArg(msg, false));
            } else if (msg.what == 44) {
                shareItems((ArrayList<GalleryItem>) takeObject(msg));
            } else if (msg.what == 3000) {
                scrollToTop();
            } else if (msg.what == 3001) {
                addVideoFilter();
            } else if (msg.what == 3002) {
                removeVideoFilter();
            } else if (msg.what == 3003) {
                removePhotoFilter();
            } else {
                Log.w("GalleryActivity", "Unknown message (" + msg.what + ") received!");
            }
        }
    };

    /**
     * Adapter callbacks: stats go out as message 22 and the checked items as message 23.
     */
    private GalleryItem.ItemListListener itemListener = new GalleryItem.ItemListListener()
    {
        @Override
        public void onStatsChanged(final GalleryItem.ItemCounter stats)
        {
            galleryHandler.sendMessageObject(22, stats);
        }

        @Override
        public void onSelectionChanged(final ArrayList<GalleryItem> items, final boolean allChecked)
        {
            // cancel(23) runs before the new post, so queued selection messages do not pile up and
            // onItemListLoaded works from the list posted last.
            galleryHandler.cancel(23);
            galleryHandler.sendMessageObject(23, new GalleryHandler.FlaggedValue(allChecked, items));
        }
    };

    /**
     * Adapter label taps: the drone start and end labels ask for a storage switch (38, 39); the
     * local start, mid and end labels set local mode 3, 6 or 5 (40, 41, 42).
     */
    private GalleryCategoryAdapter.SlabelStateListener adapterActionListener = new GalleryCategoryAdapter.SlabelStateListener()
    {
        @Override
        public void onStartSelected()
        {
            galleryHandler.sendMessage(38);
        }

        @Override
        public void onEndSelected()
        {
            galleryHandler.sendMessage(39);
        }

        @Override
        public void onLocalStartSelected()
        {
            galleryHandler.sendMessage(40);
        }

        @Override
        public void onLocalMidSelected()
        {
            galleryHandler.sendMessage(41);
        }

        @Override
        public void onLocalEndSelected()
        {
            galleryHandler.sendMessage(42);
        }
    };

    /**
     * Each listener field from here on only repackages its arguments and posts them through a post
     * method, so manager callbacks never touch views directly. itemChangedListener posts 27 and
     * itemStateListener posts 26, as the post methods below decide.
     */
    private GalleryCategoryAdapter.VisibleItemsListener listChangeListener = (size)-> postSelectedItems(size);
    private GalleryManager.DroneConnectionListener loadedListener = (ready)-> postLoadingState(ready);
    private GalleryManager.MediaFilesListener pageLoadListener = (first, pagesize, list)-> postPageLoaded(first, pagesize, list);
    private GalleryManager.MediaFilesNumListener statsListener = (stats)-> postStats(stats);
    private GalleryManager.MediaFileChangedListener itemChangedListener = (file)-> postItemDeleted(file);
    private GalleryManager.MediaFileDeletedListener itemStateListener = (file, status)-> postItemChanged(file, status);
    private GalleryManager.NoSpaceListener refreshListener = ()-> postRefresh();
    /**
     * Storage callbacks post 33 for a multi-storage change, 34 for a selected storage and 35 for a
     * storage state pair.
     */
    private GalleryManager.StorageStateListener progressListener = new GalleryManager.StorageStateListener()
    {
        @Override
        public void onMultiStorageChanged(final boolean state)
        {
            galleryHandler.sendMessageBool(33, state);
        }

        @Override
        public void onStorageSelected(final int source)
        {
            galleryHandler.sendMessageInt(34, source);
        }

        @Override
        public void onStorageStateChanged(final int progress, final int item)
        {
            galleryHandler.sendMessageObject(35, new GalleryHandler.IntPair(progress, item));
        }
    };

    private GalleryManager.UpdatingStorageListener pagingListener = (max, page)-> postPlaybackPosition(max, page);
    /**
     * A file list load starting posts 28; its end posts 29 with the error code.
     */
    private GalleryManager.FileListListener stateListener = new GalleryManager.FileListListener()
    {
        @Override
        public void onFileListLoading()
        {
            galleryHandler.sendMessage(28);
        }

        @Override
        public void onFileListStatus(int error)
        {
            galleryHandler.sendMessageInt(29, error);
        }
    };

    /**
     * Progress posts 30 with the progress object; the final status posts 31.
     */
    private GalleryManager.DownloadListener downloadListener = new GalleryManager.DownloadListener()
    {
        @Override
        public void onDownloadProgress(final GalleryManager.DownloadProgress progress)
        {
            galleryHandler.sendMessageObject(30, progress);
        }

        @Override
        public void onDownloadResult(final int status)
        {
            galleryHandler.sendMessageInt(31, status);
        }
    };

    private GalleryManager.EditorListener modeListener = (active)-> postCollectionState(active);

    /**
     * mediaTypeFilter stays 0 until initManager reads the stored value; while it is 0,
     * onPageLoaded's mask test (0 & anything is 0) rejects every page. downloadMode starts true so
     * the button shows the download icon.
     */
    public GalleryActivity()
    {
        super();
        mediaTypeFilter = 0;
        selectedItemId = -1;
        deleteEnabled = false;
        shareEnabled = false;
        downloadMode = true;
        downloadEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // BIND_AUTO_CREATE starts Daemon if needed; daemonConnection then triggers the manager
        // reload, and onDestroy releases this binding.
        lifecycleState = 1;
        Intent intent = new Intent(this, Daemon.class);
        bindService(intent, daemonConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        lifecycleState = 2;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        lifecycleState = 3;
        // Refreshes the visible rows each time the screen comes back to the foreground.
        galleryHandler.sendMessage(10);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        lifecycleState = 4;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        lifecycleState = 5;
    }

    /**
     * Maps each view id to a handler code instead of acting directly. loadingLayout is also given
     * this listener in bindListeners but has no case, so taps on the loading overlay do nothing
     * here beyond super.onClick.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch(view.getId())
        {
        case R.id.ibtn_goback:
            galleryHandler.sendMessage(1);
            break;
        case R.id.txt_drone_label:
            galleryHandler.sendMessage(2);
            break;
        case R.id.txt_local_label:
            galleryHandler.sendMessage(3);
            break;
        case R.id.ibtn_select:
            galleryHandler.sendMessage(4);
            break;
        case R.id.chk_select_all:
            galleryHandler.sendMessage(6);
            break;
        case R.id.ibtn_cancel_editing:
            galleryHandler.sendMessage(5);
            break;
        case R.id.ibtn_delete_play_pause:
            galleryHandler.sendMessage(7);
            break;
        case R.id.ibtn_share:
            galleryHandler.sendMessage(9);
            break;
        case R.id.ibtn_download_collect:
            galleryHandler.sendMessage(8);
            break;
        default:
            break;
        }
    }

    /**
     * Returns the lifecycle code described at the field, or 0 before onCreate.
     */
    public int getLifecycleState()
    {
        return lifecycleState;
    }

    /**
     * These size getters return the values stored into activityLayout by initViews from the
     * display size.
     */
    public int getLandscapeWidth()
    {
        return activityLayout.getLandscapeWidth();
    }

    public int getLandscapeHeight()
    {
        return activityLayout.getLandscapeHeight();
    }

    public int getPortraitWidth()
    {
        return activityLayout.getPortraitWidth();
    }

    public int getPortraitHeight()
    {
        return activityLayout.getPortraitHeight();
    }

    public int getCurrentMode()
    {
        return currentMode;
    }

    public int getMediaTypeFilter()
    {
        return mediaTypeFilter;
    }

    public GallerySource getCurrentSource()
    {
        return currentSource;
    }

    /**
     * Leaves selection mode first when it is active (Select text hidden); otherwise only closes
     * the menu. Then the activity finishes.
     */
    private void exitGallery()
    {
        if (!isSelectVisible()) {
            exitSelectMode();
        } else {
            toolbarController.hideMenu();
        }

        finish();
    }

    private void addPendingAction(PendingAction action)
    {
        if (pendingActions.indexOf(action) < 0) {
            pendingActions.add(action);
        }
    }

    /**
     * Returns true only when the action was pending; callers use this to decide whether a reply
     * message belongs to them.
     */
    private boolean removePendingAction(PendingAction action)
    {
        return pendingActions.remove(action);
    }

    /**
     * Message 11: fetches the manager again, then reloads the current source with forced set,
     * because an unforced switchSource to the same source returns at once.
     */
    private void onServiceReady()
    {
        initManager();

        switchSource(currentSource, true);
        refreshList();
    }

    private void switchSource(GallerySource target)
    {
        switchSource(target, false);
    }

    /**
     * Resets the list for a source: labels and currentMode are set, the menu closed, the
     * placeholder hidden or the adapter cleared, then the first page and, unless all types show,
     * all-type counts are requested. isDroneMode is true for LOCAL and for a multi-storage drone,
     * false for CACHE and a single-storage drone, and drives setTopMode and the adapter header.
     */
    private void switchSource(GallerySource target, boolean forced)
    {
        int nextMode;
        boolean isDroneMode;

        if (currentSource == target && !forced) {
            return;
        }

        currentSource = target;
        // Download mode is the default here; only LOCAL with mode 5 switches the button to
        // cancel-collection.
        setDownloadMode(true);

        if (target == GallerySource.DRONE) {
            setDroneLabelActive(true);
            setLocalLabelActive(false);

            // A spinner hidden earlier when leaving the drone for LOCAL is shown again.
            if (removePendingAction(PendingAction.LOADING)) {
                showLoading();
            }

            setLoadingActive(true);
            nextMode = 1;
            if (galleryManagerRef.get() != null && galleryManagerRef.get().isMultiStorage()) {
                isDroneMode = true;
            } else {
                isDroneMode = false;
            }
        } else if (target == GallerySource.LOCAL) {
            setDroneLabelActive(false);
            setLocalLabelActive(true);

            // Hides a running drone spinner while local files show and records it as LOADING, so
            // returning to DRONE restores it.
            if (isLoadingVisible()) {
                addPendingAction(PendingAction.LOADING);
                hideLoading();
            }

            // Local mode follows the adapter's local label: START gives 3, END gives 5 with the
            // cancel-collection button, and any other state gives 6.
            if (adapter.getLocalState() == GalleryCategoryAdapter.SlabelState.START) {
                nextMode = 3;
            } else if (adapter.getLocalState() == GalleryCategoryAdapter.SlabelState.END) {
                nextMode = 5;
                setDownloadMode(false);
            } else {
                nextMode = 6;
            }

            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().refreshEditorEnabled();
            }

            isDroneMode = true;
        } else if (target == GallerySource.CACHE) {
            setDroneLabelActive(true);
            setLocalLabelActive(false);
            nextMode = 4;
            isDroneMode = false;
        } else {
            Log.w("GalleryActivity", "handleSwitchLabel, wrong state!");
            return;
        }

        currentMode = nextMode;
        toolbarController.hideMenu();
        toolbarController.hideBackToTop();
        toolbarController.setTopMode(isDroneMode);

        // When the placeholder shows, the adapter is not cleared; otherwise old rows are dropped
        // before the new source's pages arrive.
        if (isNoMediaVisible()) {
            setNoMediaVisible(false);
        } else {
            adapter.clear();
        }

        adapter.setHeaderEnabled(isDroneMode);

        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().getMediaFiles(currentMode, mediaTypeFilter, pageLoadListener);

            // For filter 1 or 2, counts for all types (15) are asked for separately and arrive as
            // message 25 through statsListener.
            if (mediaTypeFilter != 15) {
                galleryManagerRef.get().getMediaFilesNum(currentMode, 15, statsListener);
            }
        }
    }

    /**
     * Message 4: swaps the tab labels and Select text for the bottom bar, freezes toolbar scroll
     * handling and starts with all three action buttons disabled until a selection arrives as
     * message 23.
     */
    private void enterSelectMode()
    {
        setCenterLabelsVisible(false);
        setSelectModeVisible(false);
        setBottomBarVisible(true);

        toolbarController.hideMenu();
        toolbarController.setSuppressScroll(true);

        setDeleteEnabled(false);
        setShareEnabled(false);
        setDownloadEnabled(false);
        adapter.setHeaderHidden(true);
    }

    /**
     * Message 5 and several other callers: undoes enterSelectMode, also calling
     * setItemsEnabled(false) and unchecking select-all. A drone reconnect deferred as
     * SWITCHtoDRONE while selecting is applied here.
     */
    private void exitSelectMode()
    {
        setSelectModeVisible(true);
        setBottomBarVisible(false);
        setCenterLabelsVisible(true);

        adapter.setItemsEnabled(false);
        adapter.setHeaderHidden(false);

        selectAllCheckBox.setChecked(false);

        toolbarController.hideMenu();
        toolbarController.setSuppressScroll(false);

        if (removePendingAction(PendingAction.SWITCHtoDRONE)) {
            switchSource(GallerySource.DRONE);
        }
    }

    /**
     * The checkbox already holds its new state when the click arrives, and that state is passed to
     * the adapter for all items.
     */
    private void onSelectAllChanged()
    {
        adapter.setItemsEnabled(selectAllCheckBox.isChecked());
    }

    /**
     * Message 7: shows the delete confirmation and marks DELETE. The deletion itself runs in
     * onAlertConfirmed on message 2001; message 2000 clears the mark instead.
     */
    private void confirmDelete()
    {
        if (!isDeleteEnabled()) {
            return;
        }

        toolbarController.hideMenu();
        alertHelper.showThreeButtons(R.string.gallery_msg_delete_selected_files, R.string.gallery_btn_cancel, R.string.gallery_btn_ok);
        addPendingAction(PendingAction.DELETE);
    }

    /**
     * The heading starts at file 1 of n: for three remote items it reads downloadTitle plus "
     * (1/3)", and the status ends in 0B until message 30 updates it. Progress and the result come
     * back through downloadListener as 30 and 31.
     */
    private void downloadSelected()
    {
        String heading = null;
        ArrayList<GalleryFileDescriptor> toDownload = new ArrayList<GalleryFileDescriptor>();

        // Collects items whose isLocal is false; if there are none, nothing is shown or started.
        for (GalleryItem item : items) {
            if (!item.isLocal()) {
                toDownload.add((GalleryFileDescriptor) item);
            }
        }

        if (toDownload.size() == 0) {
            return;
        }

        Log.i("GalleryActivity", "Download files number: " + toDownload.size());
        heading = downloadTitle + " (1/" + toDownload.size() + ")";

        downloadProgress.show(heading, downloadStatus + "0B");
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().downloadFiles(toDownload, downloadListener);
        }
    }

    /**
     * Message 8. In cancel-collection mode (downloadMode false) the button asks to uncollect the
     * selection instead of downloading.
     */
    private void onDownloadCollectClick()
    {
        if (!isDownloadEnabled()) {
            return;
        }

        toolbarController.hideMenu();

        if (!isDownloadMode()) {
            alertHelper.showThreeButtons(R.string.gallery_msg_cancel_collection, R.string.gallery_btn_cancel, R.string.gallery_btn_ok);
            addPendingAction(PendingAction.CANCELCOLLECTION);
            return;
        }

        for (GalleryItem item : items) {
            // If any selected item has isLocal false and matches filter 2, the four-button alert
            // decides first. Its answer arrives as 2002, 2003 or 2004.
            if (!item.isLocal() && item.matchesFilter(2)) {
                alertHelper.showFourButtons(R.string.gallery_msg_video_not_downloaded, R.string.gallery_compressed_video,
                                R.string.gallery_original_video, R.string.gallery_btn_cancel);
                addPendingAction(PendingAction.SWITCHandDOWNLOAD);
                return;
            }
        }

        downloadSelected();
    }

    /**
     * Message 9 from the share button, and re-posted by onDownloadFinished when SHARE was pending
     * after a download.
     */
    private void shareSelected()
    {
        if (!isShareEnabled()) {
            return;
        }

        toolbarController.hideMenu();

        ArrayList<GalleryItem> toShare = new ArrayList<GalleryItem>();
        boolean notDownloaded = false;

        // Stops at the first item that is neither isLocal nor hasCacheDescriptor and asks to download
        // instead. Entries with a cache copy are shared through their cache descriptor.
        for (GalleryItem item : items) {
            if (item.isLocal()) {
                toShare.add(item);
            } else if (item.hasCacheDescriptor()) {
                toShare.add(((GalleryFileDescriptor) item).getCacheDescriptor());
            } else {
                notDownloaded = true;
                break;
            }
        }

        if (notDownloaded) {
            alertHelper.showThreeButtons(R.string.gallery_msg_not_downloaded, R.string.gallery_btn_cancel, R.string.gallery_btn_download);
            addPendingAction(PendingAction.DOWNLOADandSHARE);
            return;
        }

        int result = shareHelper.prepareShare(toShare);
        switch (result)
        {
        case 0:
            shareHelper.showPanel();
            break;
        case 1:
            break;
        case 2: // no app
            alertHelper.showTwoButtons(R.string.gallery_msg_no_share_app, R.string.gallery_btn_ok);
            break;
        case 3: // unsharable content
            alertHelper.showTwoButtons(R.string.gallery_msg_sharing_not_supported, R.string.gallery_btn_ok);
            break;
        default:
            break;
        }
    }

    /**
     * Message 10: redraws the visible rows and closes the menu.
     */
    private void refreshList()
    {
        adapter.refreshVisibleItems();
        toolbarController.hideMenu();
    }

    /**
     * Message 1000: drops a pending share and cancels running downloads, so a later download
     * result does not re-post share.
     */
    private void onShareRequested()
    {
        removePendingAction(PendingAction.SHARE);
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().cancelDownloads();
        }
    }

    /**
     * Message 2000: clears the actions that wait on a confirm alert; SWITCHandDOWNLOAD is cleared
     * by its own reply 2004.
     */
    private void clearPendingOperations()
    {
        removePendingAction(PendingAction.DELETE);
        removePendingAction(PendingAction.CANCELCOLLECTION);
        removePendingAction(PendingAction.DOWNLOADandSHARE);
    }

    /**
     * Message 2001: handles whichever confirm alert is pending, checked in the order DELETE,
     * CANCELCOLLECTION, DOWNLOADandSHARE; only the first one found is removed and acted on.
     * adapter.prune runs before the manager is told.
     */
    private void onAlertConfirmed()
    {
        if (removePendingAction(PendingAction.DELETE)) {
            adapter.prune();

            if (galleryManagerRef.get() != null) {
                // Each source has its own delete call and descriptor type; the items are cast
                // without checks, so the selection is expected to hold the type the current source
                // and mode list.
                if (currentSource == GallerySource.DRONE) {
                    ArrayList<GalleryFileDescriptor> toDelete = new ArrayList<GalleryFileDescriptor>();

                    for (GalleryItem item : items) {
                        toDelete.add((GalleryFileDescriptor) item);
                    }

                    galleryManagerRef.get().deleteRemoteFiles(toDelete);
                } else if (currentSource == GallerySource.LOCAL) {
                    // Mode 5 can mix downloaded, cache and edited files, so they are split by
                    // runtime type and each non-empty group goes to its own delete call. Anything
                    // neither a download nor a cache descriptor is cast as edited.
                    if (currentMode == 5) {
                        ArrayList<GalleryFileDescriptor> downloads = new ArrayList<GalleryFileDescriptor>();
                        ArrayList<GalleryCacheFileDescriptor> cacheFiles = new ArrayList<GalleryCacheFileDescriptor>();
                        ArrayList<GalleryEditedFileDescriptor> editedFiles = new ArrayList<GalleryEditedFileDescriptor>();

                        for (GalleryItem item : items) {
                            if (item instanceof GalleryFileDescriptor) {
                                downloads.add((GalleryFileDescriptor) item);
                            } else if (item instanceof GalleryCacheFileDescriptor) {
                                cacheFiles.add((GalleryCacheFileDescriptor) item);
                            } else {
                                editedFiles.add((GalleryEditedFileDescriptor) item);
                            }
                        }

                        if (downloads.size() > 0) {
                            galleryManagerRef.get().deleteLocalFiles(downloads);
                        }

                        if (cacheFiles.size() > 0) {
                            galleryManagerRef.get().deleteCacheFiles(cacheFiles);
                        }

                        if (editedFiles.size() > 0) {
                            galleryManagerRef.get().deleteEditedFiles(editedFiles);
                        }
                    } else if (currentMode == 6) {
                        ArrayList<GalleryEditedFileDescriptor> toDelete = new ArrayList<GalleryEditedFileDescriptor>();
                        for (GalleryItem item : items) {
                            toDelete.add((GalleryEditedFileDescriptor) item);
                        }
                        galleryManagerRef.get().deleteEditedFiles(toDelete);
                    } else {
                        ArrayList<GalleryFileDescriptor> toDelete = new ArrayList<GalleryFileDescriptor>();
                        for (GalleryItem item : items) {
                            toDelete.add((GalleryFileDescriptor) item);
                        }

                        galleryManagerRef.get().deleteLocalFiles(toDelete);
                    }
                } else if (currentSource == GallerySource.CACHE) {
                    ArrayList<GalleryCacheFileDescriptor> toDelete = new ArrayList<GalleryCacheFileDescriptor>();
                    for (GalleryItem item : items) {
                        toDelete.add((GalleryCacheFileDescriptor) item);
                    }

                    galleryManagerRef.get().deleteCacheFiles(toDelete);
                } else {
                    Log.w("GalleryActivity", "handleOnAlertRightBtnClicked, wrong state!");
                }
            }
        } else if (removePendingAction(PendingAction.CANCELCOLLECTION)) {
            adapter.prune();

            ArrayList<GalleryItem> toUnprotect = new ArrayList<GalleryItem>();
            // A new list is handed to the manager rather than the items field, which the next
            // message 23 clears.
            toUnprotect.addAll(items);

            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().setItemsProtected(toUnprotect, false);
            }
        } else if (removePendingAction(PendingAction.DOWNLOADandSHARE)) {
            // Confirming download-and-share becomes a plain download via message 8 with SHARE
            // pending, so onDownloadFinished re-posts share (9) on success.
            addPendingAction(PendingAction.SHARE);
            galleryHandler.sendMessage(8);
        }
    }

    /**
     * Message 2002: only while SWITCHandDOWNLOAD is pending, checks every remote item matching
     * filter 2 and then downloads; without the flag the message is ignored.
     */
    private void enableDownloadAll()
    {
        if (removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
            for(GalleryItem item : items) {
                GalleryFileDescriptor file = (GalleryFileDescriptor) item;
                if (!file.isLocal() && file.matchesFilter(2)) {
                    file.setChecked(true);
                }
            }

            downloadSelected();
        }
    }

    /**
     * Message 2003: same guard, but unchecks those items before downloadSelected runs.
     */
    private void disableDownloadAll()
    {
        if (removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
            for(GalleryItem item : items) {
                GalleryFileDescriptor file = (GalleryFileDescriptor) item;
                if (!file.isLocal() && file.matchesFilter(2)) {
                    file.setChecked(false);
                }
            }

            downloadSelected();
        }
    }

    /**
     * Message 2004: the four-button alert was cancelled, so the pending download is forgotten.
     */
    private void clearSwitchDownload()
    {
        removePendingAction(PendingAction.SWITCHandDOWNLOAD);
    }

    /**
     * Runs on message 20 and from onServiceReady. Without a manager it reports the drone as not
     * ready, which moves a NONE source to CACHE. Otherwise it registers listeners, restores the
     * type filter stored with setPageSize, reports readiness, and starts a drone file list refresh
     * or a cache update.
     */
    private final void initManager()
    {
        galleryManagerRef = new WeakReference<GalleryManager>(GalleryManager.getInstance());

        if (galleryManagerRef.get() == null) {
            onDroneStateChanged(false);
            return;
        }

        registerListeners();

        mediaTypeFilter = galleryManagerRef.get().getPageSize();
        toolbarController.setGroupBy(mediaTypeFilter);

        droneConnected = galleryManagerRef.get().isReady();
        onDroneStateChanged(droneConnected);

        if (droneConnected) {
            galleryManagerRef.get().refreshFileList();
        } else {
            galleryManagerRef.get().scheduleCacheFileUpdate();
        }
    }

    /**
     * Message 21 and initManager. The left label text is updated first, so underline widths match
     * the new text before any label is redrawn.
     */
    private void onDroneStateChanged(final boolean ready)
    {
        updateDroneLabel(ready);

        if (ready) {
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().refreshUpdatingStorage();
            }
            // isSelectVisible true means not in selection mode, so the list switches to the drone
            // at once. While selecting, LOCAL only redraws the inactive drone underline at its new
            // width, and CACHE defers the switch as SWITCHtoDRONE until exitSelectMode.
            if (isSelectVisible()) {
                switchSource(GallerySource.DRONE);
            } else {
                if (currentSource == GallerySource.LOCAL) {
                    setDroneLabelActive(false);
                } else if (currentSource == GallerySource.CACHE) {
                    addPendingAction(PendingAction.SWITCHtoDRONE);
                }
            }
        } else {
            if (currentSource == GallerySource.NONE) {
                switchSource(GallerySource.CACHE);
            } else if (currentSource == GallerySource.DRONE) {
                // The || short-circuits: the first of DELETE, SHARE and SWITCHandDOWNLOAD found
                // pending is removed and the alert hidden, and the later checks are skipped.
                if (removePendingAction(PendingAction.DELETE) ||
                    removePendingAction(PendingAction.SHARE) ||
                    removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
                    alertHelper.hide();
                }

                // Selection mode, the spinner and the drone list are all torn down before falling
                // back to CACHE.
                if (!isSelectVisible()) {
                    exitSelectMode();
                }

                if (isLoadingVisible()) {
                    hideLoading();
                }

                switchSource(GallerySource.CACHE);
            } else if (currentSource == GallerySource.CACHE) {
                removePendingAction(PendingAction.SWITCHtoDRONE);
            }
        }

        droneConnected = ready;
    }

    /**
     * Message 22 from the adapter. A total of 0 shows the placeholder, leaves selection mode and
     * disables Select. The toolbar gets only the count that matches the filter: 1 gives photos, 2
     * gives videos, anything else the whole counter.
     */
    private void updateCounts(final GalleryItem.ItemCounter stats)
    {
        if (stats == null) {
            return;
        }

        if (stats.total == 0) {
            setNoMediaVisible(true);
            exitSelectMode();
            setSelectEnabled(false);
        } else if (isNoMediaVisible()) {
            setNoMediaVisible(false);
        }

        photosCountText.setText(stats.photoCount + "");
        videosCountText.setText(stats.videoCount + "");

        if (mediaTypeFilter == 1) {
            toolbarController.setPhotoCount(stats.photoCount);
        } else if (mediaTypeFilter == 2) {
            toolbarController.setVideoCount(stats.videoCount);
        } else {
            toolbarController.setCounts(stats);
        }
    }

    /**
     * Message 23. items is cleared first, so a null message or list leaves an empty selection.
     * setChecked on the box does not go through onClick, so syncing it posts no message 6.
     */
    private void onItemListLoaded(GalleryHandler.FlaggedValue result)
    {
        items.clear();

        if (result == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<GalleryItem> newItems = (ArrayList<GalleryItem>) GalleryHandler.cast(result.value);
        if (newItems == null) {
            return;
        }

        boolean allChecked = result.flag;
        if (selectAllCheckBox.isChecked() != allChecked) {
            selectAllCheckBox.setChecked(allChecked);
        }

        toolbarController.hideMenu();

        // An empty selection disables all three buttons; a non-empty one enables delete and share.
        if (newItems.size() == 0) {
            setDeleteEnabled(false);
            setShareEnabled(false);
            setDownloadEnabled(false);
        } else {
            setDeleteEnabled(true);
            setShareEnabled(true);

            // On the drone, download is enabled only if some selected item has isLocal false. On
            // local it is enabled only in mode 5; other cases keep the previous state.
            if (currentSource == GallerySource.DRONE) {
                boolean allDownloaded = true;

                for(GalleryItem item : newItems) {
                    if (!item.isLocal()) {
                        allDownloaded = false;
                        break;
                    }
                }

                setDownloadEnabled(!allDownloaded);
            } else if (currentMode == 5) {
                setDownloadEnabled(true);
            }

            items.addAll(newItems);
        }
    }

    /**
     * Message 24. A page is dropped if its mode is no longer current, its type is outside the
     * filter mask, or its list is missing: filter 15 with type 2 gives 15 & 2 = 2 and passes,
     * filter 1 with type 2 gives 1 & 2 = 0 and is dropped.
     */
    private void onPageLoaded(GalleryHandler.MessageArgs args)
    {
        if (args == null) {
            return;
        }

        int mode = args.arg1;
        int pageSize = args.arg2;

        @SuppressWarnings("unchecked")
        ArrayList<GalleryItem> result = (ArrayList<GalleryItem>) GalleryHandler.cast(args.extra);

        if (mode != currentMode || (mediaTypeFilter & pageSize) == 0 || result == null) {
            return;
        }

        // From the drone, only items whose storage id equals selectedItemId are kept, so items
        // from any other selection never reach the adapter.
        if (currentSource == GallerySource.DRONE) {
            Iterator<GalleryItem> iterator = result.iterator();

            while(iterator.hasNext()) {
                GalleryItem item = iterator.next();
                if (item.getStorageId() != selectedItemId) {
                    iterator.remove();
                }
            }
        }

        // For an empty page, the placeholder appears only when the adapter holds just header rows
        // and the drone spinner is not showing, and Select is disabled. Counts are zeroed for the
        // page's type: 1 zeroes photos, 2 videos, any other value resets the whole counter.
        if (result.size() == 0) {
            if (adapter.getCount() == adapter.getHeaderCount()) {
                if (currentSource != GallerySource.DRONE || !isLoadingVisible()) {
                    setNoMediaVisible(true);
                }

                setSelectEnabled(false);
            }

            photosCountText.setText("0");
            videosCountText.setText("0");

            if (pageSize == 1) {
                toolbarController.setPhotoCount(0);
            } else if (pageSize == 2) {
                toolbarController.setVideoCount(0);
            } else {
                toolbarController.setCounts(new GalleryItem.ItemCounter());
            }

            return;
        }

        // The first non-empty drone page ends loadingActive, so onLoadFinished later does not show
        // the placeholder.
        if (currentSource == GallerySource.DRONE) {
            setLoadingActive(false);
        }

        if (isLoadingVisible()) {
            hideLoading();
        } else if (isNoMediaVisible()) {
            setNoMediaVisible(false);
        }

        setSelectEnabled(true);
        adapter.addItems(result);
    }

    private void applyCounts(GalleryItem.ItemCounter stats)
    {
        toolbarController.setCounts(stats);
    }

    /**
     * Message 26 from itemStateListener. With the flag set a drone item is removed but a local
     * item only refreshed; without the flag the item is removed whatever the source.
     */
    private void onMediaFileDeleted(GalleryHandler.FlaggedValue result)
    {
        if (result == null || result.value == null) {
            return;
        }

        GalleryItem file = (GalleryItem) result.value;
        boolean needRefresh = result.flag;

        if (needRefresh) {
            if (currentSource == GallerySource.DRONE) {
                adapter.removeItem(file);
            } else if (currentSource == GallerySource.LOCAL) {
                adapter.refreshItem(file);
            } else {
                Log.w("GalleryActivity", "handleOnMediaFileDeleted, wrong state!");
            }
        } else {
            adapter.removeItem(file);
        }
    }

    /**
     * Message 27 from itemChangedListener; decides per source whether the changed item belongs in
     * the list.
     */
    private void onMediaFileChanged(GalleryItem newItem)
    {
        if (newItem == null) {
            return;
        }

        if (currentSource == GallerySource.DRONE) {
            // A drone item that isn't remote is removed even if it belongs to another selection.
            if (!newItem.isRemote()) {
                adapter.removeItem(newItem);
                return;
            }

            // Remote items from another storage are ignored; items of the shown storage are added
            // only when their type matches the filter, but Select is enabled either way.
            if (selectedItemId != newItem.getStorageId()) {
                return;
            }

            if (newItem.matchesFilter(mediaTypeFilter)) {
                adapter.addItem(newItem);
            }

            if (!isSelectEnabled()) {
                setSelectEnabled(true);
            }
        } else if (currentSource == GallerySource.LOCAL) {
            // Mode 5 lists collected items, so isCollected decides add or remove; mode 6 only adds
            // edited descriptors; other local modes refresh local items and remove the rest.
            if (currentMode == 5) {
                if (newItem.isCollected()) {
                    adapter.addItem(newItem);
                } else {
                    adapter.removeItem(newItem);
                }
            } else if (currentMode == 6) {
                if (newItem instanceof GalleryEditedFileDescriptor) {
                    adapter.addItem(newItem);
                }
            } else if (newItem.isLocal()) {
                adapter.refreshItem(newItem);
            } else {
                adapter.removeItem(newItem);
            }
        } else if (currentSource == GallerySource.CACHE) {
            // The cache list only grows here; items of other types are ignored.
            if (newItem instanceof GalleryCacheFileDescriptor) {
                adapter.addItem(newItem);
            }
        } else {
            Log.w("GalleryActivity", "handleOnMediaFileChanged, wrong state!");
        }
    }

    /**
     * Message 28, a file list load starting. On the drone the spinner appears only while
     * loadingActive is set, the spinner is hidden and the adapter holds only header rows. On LOCAL
     * it is recorded as LOADING for switchSource to show on returning to DRONE.
     */
    private void onMediaLoadChanged()
    {
        if (currentSource == GallerySource.DRONE) {
            if (!isLoadingActive() || isLoadingVisible()) {
                return;
            }

            if (adapter.getCount() == adapter.getHeaderCount()) {
                setNoMediaVisible(false);
                showLoading();
            }
        } else if (currentSource == GallerySource.LOCAL) {
            addPendingAction(PendingAction.LOADING);
        }
    }

    /**
     * Message 29. If loadingActive is still set after hiding the spinner, no non-empty drone page
     * arrived, so an adapter holding only headers gets the placeholder. A cache file update is
     * scheduled in every case.
     */
    private void onLoadFinished(int result)
    {
        if (isLoadingVisible()) {
            hideLoading();

            if (isLoadingActive()) {
                if (adapter.getCount() == adapter.getHeaderCount()) {
                    setNoMediaVisible(true);
                }
            }
        }

        removePendingAction(PendingAction.LOADING);

        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().scheduleCacheFileUpdate();
        }
    }

    /**
     * Message 30. Percent values below 101 update the box and larger ones are skipped; file 2 of 5
     * gives the heading downloadTitle plus " (2/5)", and the status shows received size and speed.
     */
    private void showDownloadProgress(GalleryManager.DownloadProgress value)
    {
        String heading = null;
        String status = null;

        if (value == null) {
            return;
        }

        if (value.percent < 101) {
            heading = downloadTitle + " (" + value.fileIndex + "/" + value.fileCount + ")";
            status = downloadStatus + GalleryItem.formatSize(value.receivedSize) + " (" + GalleryItem.formatSpeed(value.receivedSize, value.totalSize) + ")";

            downloadProgress.update(heading, status, value.percent);
        }
    }

    /**
     * Message 31. Result 1 disables download and, when SHARE was pending, re-posts share (9). Any
     * other result drops SHARE; result 3 closes quietly and the others show the failure alert.
     */
    private void onDownloadFinished(int result)
    {
        downloadProgress.hide();

        if (result == 1) {
            setDownloadEnabled(false);
            if (removePendingAction(PendingAction.SHARE)) {
                galleryHandler.sendMessage(9);
            }
        } else {
            removePendingAction(PendingAction.SHARE);
            if (result != 3) {
                alertHelper.showTwoButtons(R.string.gallery_msg_downloading_failed, R.string.gallery_btn_ok);
            }
        }
    }

    /**
     * Message 32 from refreshListener: closes the progress box, drops a pending share and alerts
     * only while started and not paused.
     */
    private void onNoStorageSpace()
    {
        downloadProgress.hide();
        removePendingAction(PendingAction.SHARE);

        if (lifecycleState == 2 || lifecycleState == 3) {
            alertHelper.showTwoButtons(R.string.gallery_msg_no_storage_space, R.string.gallery_btn_ok);
        }
    }

    /**
     * Message 33; only the drone view reacts to multi-storage changes.
     */
    private void setDroneSelectable(boolean state)
    {
        if (currentSource == GallerySource.DRONE) {
            toolbarController.setTopMode(state);
            adapter.setHeaderEnabled(state);
        }
    }

    /**
     * Message 34: -1 or the storage already shown is ignored. Otherwise the list resets to mode 1
     * with loading active, the drone label state is set (0 gives END, 3 gives START, other values
     * leave it), pages, counts and the file list are requested, and selectedItemId is set last.
     */
    private void onPlaybackRequested(int target)
    {
        if (target == -1 || target == selectedItemId) {
            return;
        }

        toolbarController.hideMenu();

        adapter.clear();
        currentMode = 1;
        setLoadingActive(true);

        if (target == 0) {
            adapter.setDroneState(GalleryCategoryAdapter.SlabelState.END);
        } else if (target == 3) {
            adapter.setDroneState(GalleryCategoryAdapter.SlabelState.START);
        }

        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().getMediaFiles(currentMode, mediaTypeFilter, pageLoadListener);

            if (mediaTypeFilter != 15) {
                galleryManagerRef.get().getMediaFilesNum(currentMode, 15, statsListener);
            }

            galleryManagerRef.get().refreshFileList();
        }

        selectedItemId = target;
    }

    /**
     * Message 35: for storage 0 the END label, for storage 3 the START label, is enabled when the
     * second value is 2 and disabled otherwise.
     */
    private void onPlaybackPositionChanged(GalleryHandler.IntPair pair)
    {
        if (pair == null) {
            return;
        }

        if (pair.first == 0) {
            adapter.setSlabelEnabled(GalleryCategoryAdapter.SlabelState.END, pair.second == 2);
        } else if (pair.first == 3) {
            adapter.setSlabelEnabled(GalleryCategoryAdapter.SlabelState.START, pair.second == 2);
        }
    }

    /**
     * Message 36 from pagingListener; pair.first becomes the shown storage. For 0 with second
     * value 2, END is selected and enabled; otherwise, if the manager is gone or multi-storage,
     * END is disabled, START selected and storage 3 requested. For 3, START is selected and
     * storage 0 requested.
     */
    private void onPlaybackEdgeReached(GalleryHandler.IntPair pair)
    {
        if (pair == null || pair.first == -1) {
            return;
        }

        selectedItemId = pair.first;

        if (pair.first == 0) {
            if (pair.second == 2) {
                adapter.setDroneState(GalleryCategoryAdapter.SlabelState.END);
                adapter.setSlabelEnabled(GalleryCategoryAdapter.SlabelState.END, true);
            } else if (galleryManagerRef.get() == null || galleryManagerRef.get().isMultiStorage()) {
                adapter.setSlabelEnabled(GalleryCategoryAdapter.SlabelState.END, false);
                adapter.setDroneState(GalleryCategoryAdapter.SlabelState.START);
                if (galleryManagerRef.get() != null) {
                    galleryManagerRef.get().switchStorage(3);
                }
            }
        } else if (pair.first == 3) {
            adapter.setDroneState(GalleryCategoryAdapter.SlabelState.START);
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().switchStorage(0);
            }
        }
    }

    /**
     * Message 37, posted by onConfigurationChanged with the new orientation.
     */
    private void setShareTarget(int orientation)
    {
        shareHelper.onOrientationChanged(orientation);
    }

    private void requestMediaType(int type)
    {
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().switchStorage(type);
        }
    }

    /**
     * The start label (38) asks for storage 3 and the end label (39) for storage 0, the same
     * pairing onPlaybackRequested uses for START and END.
     */
    private void requestVideoList()
    {
        requestMediaType(3);
    }

    private void requestPhotoList()
    {
        requestMediaType(0);
    }

    /**
     * Local label taps (40 to 42) change the mode within LOCAL without touching labels or
     * currentSource; only mode 5 switches the button to cancel-collection.
     */
    private void setCurrentMode(int mode)
    {
        toolbarController.hideMenu();

        setDownloadMode(mode != 5);
        currentMode = mode;
        if (isNoMediaVisible()) {
            setNoMediaVisible(false);
        } else {
            adapter.clear();
        }

        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().getMediaFiles(currentMode, mediaTypeFilter, pageLoadListener);
            if (mediaTypeFilter != 15) {
                galleryManagerRef.get().getMediaFilesNum(currentMode, 15, statsListener);
            }
        }
    }

    private void switchToLocal()
    {
        setCurrentMode(3);
    }

    private void switchToEdited()
    {
        setCurrentMode(6);
    }

    private void switchToCollection()
    {
        setCurrentMode(5);
    }

    /**
     * Message 3000.
     */
    private void scrollToTop()
    {
        adapter.smoothScrollTo(contentList, 0);
    }

    /**
     * Message 3001. From 1 or 2 the filter widens to 15 and only the missing type is fetched (2
     * after 1, 1 after 2), adding to the rows already shown; setPageSize stores the filter that
     * initManager reads back. At 15 nothing happens.
     */
    private void addVideoFilter()
    {
        if (mediaTypeFilter == 1) {
            mediaTypeFilter = 15;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().getMediaFiles(currentMode, 2, pageLoadListener);
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        } else if (mediaTypeFilter == 2) {
            mediaTypeFilter = 15;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().getMediaFiles(currentMode, 1, pageLoadListener);
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        }
    }

    /**
     * Message 3002, ending at filter 1. From 15 the adapter drops type 2 through setFilterMode
     * with no new request; from 2 the list is cleared and type 1 fetched. At 1 nothing changes.
     */
    private void removeVideoFilter()
    {
        if (mediaTypeFilter == 15) {
            adapter.setFilterMode(2);
            mediaTypeFilter = 1;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        } else if (mediaTypeFilter == 2) {
            adapter.clear();
            mediaTypeFilter = 1;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().getMediaFiles(currentMode, 1, pageLoadListener);
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        }
    }

    /**
     * Message 3003, the mirror of removeVideoFilter, ending at filter 2.
     */
    private void removePhotoFilter()
    {
        if (mediaTypeFilter == 15) {
            adapter.setFilterMode(1);
            mediaTypeFilter = 2;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        } else if (mediaTypeFilter == 1) {
            adapter.clear();
            mediaTypeFilter = 2;
            if (galleryManagerRef.get() != null) {
                galleryManagerRef.get().getMediaFiles(currentMode, 2, pageLoadListener);
                galleryManagerRef.get().setPageSize(mediaTypeFilter);
            }
        }
    }

    /**
     * Message 43 from modeListener.
     */
    private void onCollectionToggled(boolean status)
    {
        adapter.setBorderVisible(status);
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().scheduleEditedFileUpdate();
        }
    }

    /**
     * Message 44 from listChangeListener: thumbnails are downloaded for the reported items. The
     * parameter hides the items field, so the selection is not involved.
     */
    private void shareItems(ArrayList<GalleryItem> items)
    {
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().downloadThumbnails(items);
        }
    }

    private void postSelectedItems(ArrayList<GalleryItem> items)
    {
        galleryHandler.sendMessageObject(44, items);
    }

    private void postLoadingState(boolean state)
    {
        galleryHandler.sendMessageBool(21, state);
    }

    /**
     * arg1 carries the mode, arg2 the type and extra the page, matching what onPageLoaded reads.
     */
    private void postPageLoaded(int mode, int filter, ArrayList<GalleryItem> page)
    {
        GalleryHandler.MessageArgs args = (new GalleryHandler.MessageArgs(mode, filter, page));
        galleryHandler.sendMessageObject(24, args);
    }

    private void postStats(GalleryItem.ItemCounter stats)
    {
        galleryHandler.sendMessageObject(25, stats);
    }

    private void postItemDeleted(GalleryItem item)
    {
        galleryHandler.sendMessageObject(27, item);
    }

    private void postItemChanged(GalleryItem item, boolean status)
    {
        GalleryHandler.FlaggedValue result = new GalleryHandler.FlaggedValue(status, item);
        galleryHandler.sendMessageObject(26, result);
    }

    private void postRefresh()
    {
        galleryHandler.sendMessage(32);
    }

    private void postPlaybackPosition(int max, int item)
    {
        GalleryHandler.IntPair pair = new GalleryHandler.IntPair(max, item);
        galleryHandler.sendMessageObject(36, pair);
    }

    private void postCollectionState(boolean state)
    {
        galleryHandler.sendMessageBool(43, state);
    }

    /**
     * These eight go to the manager; the adapter's listeners are set in initViews.
     * unregisterListeners removes the same eight in onDestroy.
     */
    private void registerListeners()
    {
        if (galleryManagerRef.get() != null) {
            galleryManagerRef.get().addListener(loadedListener);
            galleryManagerRef.get().addListener(itemChangedListener);
            galleryManagerRef.get().addListener(itemStateListener);
            galleryManagerRef.get().addListener(stateListener);
            galleryManagerRef.get().addListener(refreshListener);
            galleryManagerRef.get().addListener(progressListener);
            galleryManagerRef.get().addListener(pagingListener);
            galleryManagerRef.get().addListener(modeListener);
        }
    }

    private void unregisterListeners()
    {
        if (null == galleryManagerRef || galleryManagerRef.get() == null)
        {
            return;
        }

        galleryManagerRef.get().removeListener(loadedListener);
        galleryManagerRef.get().removeListener(itemChangedListener);
        galleryManagerRef.get().removeListener(itemStateListener);
        galleryManagerRef.get().removeListener(stateListener);
        galleryManagerRef.get().removeListener(refreshListener);
        galleryManagerRef.get().removeListener(progressListener);
        galleryManagerRef.get().removeListener(pagingListener);
        galleryManagerRef.get().removeListener(modeListener);
    }

    /**
     * Detaches the adapter, stops manager callbacks and drops queued messages so no later message
     * touches released views. A download still shown in the progress box is cancelled, then the
     * Daemon binding from onCreate is released.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        adapter.reset();
        contentList.setAdapter(null);
        contentList.setOnScrollListener(null);

        unregisterListeners();
        galleryHandler.cancelAll();

        if (downloadProgress.isShowing() && galleryManagerRef != null && galleryManagerRef.get() != null) {
            galleryManagerRef.get().cancelDownloads();
        }

        unbindService(daemonConnection);
    }

    @Override
    protected void initParams()
    {
        setContentView(R.layout.activity_gallery);
    }

    /**
     * Orientation goes through message 37 to the share manager.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        galleryHandler.sendMessageInt(37, config.orientation);
    }

    /**
     * Finds the views, wires the adapter to the list and toolbar, builds the helpers that post to
     * galleryHandler, prepares the spinner and stores screen sizes, then posts 20 so initManager
     * runs after all views exist.
     */
    @Override
    protected void initViews()
    {
        activityLayout = (GalleryActivityLayout) findViewById(R.id.activity_gallery);
        backButton = (ImageButton) findViewById(R.id.ibtn_goback);
        photosCountText = (TextView) findViewById(R.id.txt_photos_num);
        photosCountText.setText("0");
        photosCountText.setVisibility(View.GONE);
        videosCountText = (TextView) findViewById(R.id.txt_videos_num);
        videosCountText.setText("0");
        videosCountText.setVisibility(View.GONE);
        centerLabels = (LinearLayout) findViewById(R.id.llayout_center_labels);
        droneLabel = (GalleryTextView) findViewById(R.id.txt_drone_label);
        localLabel = (GalleryTextView) findViewById(R.id.txt_local_label);
        selectText = (TextView) findViewById(R.id.ibtn_select);
        cancelEditingButton = (ImageButton) findViewById(R.id.ibtn_cancel_editing);
        selectAllCheckBox = (CheckBox) findViewById(R.id.chk_select_all);
        selectAllCheckBox.setChecked(false);
        bottomBar = (RelativeLayout) findViewById(R.id.gallery_bottom_bar);
        bottomBar.setVisibility(View.GONE);
        deleteButton = (ImageButton) findViewById(R.id.ibtn_delete_play_pause);
        shareButton = (ImageButton) findViewById(R.id.ibtn_share);
        downloadButton = (ImageButton) findViewById(R.id.ibtn_download_collect);
        noMediaText = (TextView) findViewById(R.id.txt_no_media_placeholder);
        contentList = (ListView) findViewById(R.id.list_top_content);

        adapter = new GalleryCategoryAdapter(this);
        adapter.setItemsListener(itemListener);
        adapter.setSlabelStateListener(adapterActionListener);
        adapter.setVisibleItemsListener(listChangeListener);
        contentList.setAdapter(adapter);
        contentList.setOnScrollListener(adapter);
        contentList.setScrollingCacheEnabled(false);

        downloadProgress = new GalleryProgressBox(this, galleryHandler);
        alertHelper = new AlertBoxController(this, galleryHandler);
        shareHelper = new GalleryShareManager(this);
        toolbarController = new GroupByMenu(this, galleryHandler);

        adapter.setPositionListener(toolbarController);
        adapter.setSelectionListener(toolbarController);

        downloadTitle = getResources().getString(R.string.gallery_msg_downloading);
        downloadStatus = getResources().getString(R.string.gallery_msg_downloading_status);

        loadingLayout = (RelativeLayout) findViewById(R.id.gallery_loading);
        // One full turn every 2000 ms, linear and endless, started by showLoading and ended by
        // hideLoading.
        loadingAnimator = ObjectAnimator.ofFloat(findViewById(R.id.iv_gallery_loading), "rotation", new float[] { 0.0F, 360.0F });
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.setDuration(2000);
        loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);

        String label = getResources().getString(R.string.gallery_label_local);

        // The underline is as wide as the label's text but never narrower than the underline
        // drawable: 40 px of text and a 60 px drawable give 60.
        Rect bounds = new Rect();
        localLabel.getPaint().getTextBounds(label, 0, label.length(), bounds);
        localUnderlineWidth = bounds.width();

        Drawable linebmp = getResources().getDrawable(R.drawable.gallery_underline);
        int minWidth = linebmp.getMinimumWidth();
        if (localUnderlineWidth < minWidth) {
            localUnderlineWidth = minWidth;
        }

        Point outSize = new Point();
        // getRealSize (API 19 and up) includes system decorations; older versions fall back to
        // getSize.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindowManager().getDefaultDisplay().getRealSize(outSize);
        } else {
            getWindowManager().getDefaultDisplay().getSize(outSize);
        }

        // Both orientations are stored from one reading: a portrait 1080 x 1920 display gives
        // landscape 1920 x 1080 and portrait 1080 x 1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activityLayout.setLandscapeWidth(outSize.x);
            activityLayout.setLandscapeHeight(outSize.y);
            activityLayout.setPortraitWidth(outSize.y);
            activityLayout.setPortraitHeight(outSize.x);
        } else {
            activityLayout.setLandscapeWidth(outSize.y);
            activityLayout.setLandscapeHeight(outSize.x);
            activityLayout.setPortraitWidth(outSize.x);
            activityLayout.setPortraitHeight(outSize.y);
        }

        galleryHandler.sendMessage(20);
    }

    @Override
    protected void bindListeners()
    {
        backButton.setOnClickListener(this);
        droneLabel.setOnClickListener(this);
        localLabel.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
        cancelEditingButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        selectText.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);

        // Select stays disabled until a non-empty page or a changed drone item enables it.
        setSelectEnabled(false);

        // Each measure pass of the root layout passes its size to setSubsidiaryHeight.
        activityLayout.setOnMeasureListener((width, height)-> {
            setSubsidiaryHeight(width, height);
        });

        // Both labels share one equalizer, so the narrower label is widened to the wider one.
        GalleryTextView.MeasureListener equalizer = (view)-> {
            equalizeLabelWidth(view);
        };

        droneLabel.setOnMeasureListener(equalizer);
        localLabel.setOnMeasureListener(equalizer);
    }

    /**
     * While orientationAllowed is false the activity is held in sensor landscape and returns early
     * until that request is in effect; otherwise full-sensor rotation is requested when not
     * already set. The subsidiary group's height then follows the measured height, with values of
     * 0 or less becoming 0.
     */
    private void setSubsidiaryHeight(int width, int height)
    {
        if (!orientationAllowed) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return;
            }

            orientationAllowed = false;
        } else if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        RelativeLayout group = (RelativeLayout) findViewById(R.id.gallery_subsidiary);
        ViewGroup.LayoutParams param = group.getLayoutParams();

        if (height > 0) {
            param.height = height;
        } else {
            param.height = 0;
        }

        group.setLayoutParams(param);
    }

    /**
     * If the drone label measures 120 first, maxLabelWidth becomes 120; a local label measuring 90
     * is then set to 120. A label at least as wide as the maximum only raises the maximum.
     */
    private void equalizeLabelWidth(GalleryTextView label)
    {
        if (maxLabelWidth > label.getMeasuredWidth()) {
            label.setWidth(maxLabelWidth);
        } else {
            maxLabelWidth = label.getMeasuredWidth();
        }
    }

    @Override
    protected void initData()
    {
        GalleryActivityHelper.init(this);
    }

    @Override
    protected void setupToolbar()
    {
    }

    /**
     * Active shows the theme color and the visible underline, inactive the normal color and the
     * transparent underline, both bounded to droneUnderlineWidth.
     */
    private void setDroneLabelActive(boolean state)
    {
        Drawable lineImg = null;

        if (state) {
            droneLabel.setTextColor(getResources().getColor(R.color.gallery_theme_color));
            lineImg = getResources().getDrawable(R.drawable.gallery_underline);
            lineImg.setBounds(0, 0, droneUnderlineWidth, lineImg.getMinimumHeight());
        } else {
            droneLabel.setTextColor(getResources().getColor(R.color.gallery_text_color));
            lineImg = getResources().getDrawable(R.drawable.gallery_underline_transparent);
            lineImg.setBounds(0, 0, droneUnderlineWidth, lineImg.getMinimumHeight());
        }

        droneLabel.setCompoundDrawables(null, null, null, lineImg);
    }

    private void setLocalLabelActive(boolean state)
    {
        Drawable lineImg = null;

        if (state) {
            localLabel.setTextColor(getResources().getColor(R.color.gallery_theme_color));
            lineImg = getResources().getDrawable(R.drawable.gallery_underline);
            lineImg.setBounds(0, 0, localUnderlineWidth, lineImg.getMinimumHeight());
        } else {
            localLabel.setTextColor(getResources().getColor(R.color.gallery_text_color));
            lineImg = getResources().getDrawable(R.drawable.gallery_underline_transparent);
            lineImg.setBounds(0, 0, localUnderlineWidth, lineImg.getMinimumHeight());
        }

        localLabel.setCompoundDrawables(null, null, null, lineImg);
    }

    /**
     * Only sets the text and recomputes droneUnderlineWidth; the new width takes effect the next
     * time setDroneLabelActive runs.
     */
    private void updateDroneLabel(boolean backToDrone)
    {
        String label;
        int resId = 0;

        if (backToDrone) {
            resId = R.string.gallery_label_drone;
        } else {
            resId = R.string.gallery_label_cache;
        }

        label = getResources().getString(resId);
        droneLabel.setText(label);

        Rect bounds = new Rect();
        droneLabel.getPaint().getTextBounds(label, 0, label.length(), bounds);
        droneUnderlineWidth = bounds.width();

        Drawable linebmp = getResources().getDrawable(R.drawable.gallery_underline);
        int minWidth = linebmp.getMinimumWidth();
        if (droneUnderlineWidth < minWidth) {
            droneUnderlineWidth = minWidth;
        }
    }

    private void setCenterLabelsVisible(boolean state)
    {
        centerLabels.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    private void setBottomBarVisible(boolean state)
    {
        bottomBar.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Text depends on currentMode; visibility is changed before the lookup, so an unknown mode
     * keeps the previous text.
     */
    private void setNoMediaVisible(boolean state)
    {
        if (isNoMediaVisible() == state) {
            return;
        }

        noMediaText.setVisibility(state ? View.VISIBLE : View.GONE);

        int resId;

        if (currentMode == 1) {
            resId = R.string.gallery_desc_no_media_drone;
        } else if (currentMode == 4) {
            resId = R.string.gallery_desc_no_media_cache;
        } else if (currentMode == 5) {
            resId = R.string.gallery_desc_no_media_collection;
        } else if (currentMode == 6) {
            resId = R.string.gallery_desc_no_media_edited;
        } else if (currentMode == 3) {
            resId = R.string.gallery_desc_no_media_local;
        } else {
            Log.w("GalleryActivity", "showNoMediaPlaceholder, wrong state!");
            return;
        }

        noMediaText.setText(getResources().getString(resId));
    }

    private boolean isNoMediaVisible()
    {
        return noMediaText.getVisibility() == View.VISIBLE;
    }

    /**
     * selectMode true shows the Select text and hides select-all and cancel, which is the state
     * outside selection mode.
     */
    private void setSelectModeVisible(boolean selectMode)
    {
        if (isSelectVisible() == selectMode) {
            return;
        }

        selectText.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        selectAllCheckBox.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        cancelEditingButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
    }

    private boolean isSelectVisible()
    {
        return selectText.getVisibility() == View.VISIBLE;
    }

    /**
     * The Select text's clickability is the stored state, and its color shows it.
     */
    private void setSelectEnabled(boolean state)
    {
        if (isSelectEnabled() == state) {
            return;
        }

        selectText.setClickable(state);
        selectText.setTextColor(getResources().getColor(state ? R.color.gallery_text_color :
                                             R.color.gallery_disabled_color));
    }

    private boolean isSelectEnabled()
    {
        return selectText.isClickable();
    }

    /**
     * Like the other button setters, returns early when unchanged, so icons are only reset on a
     * real change.
     */
    private void setDeleteEnabled(boolean state)
    {
        if (deleteEnabled == state) {
            return;
        }

        deleteEnabled = state;
        deleteButton.setImageResource(state ? R.mipmap.ic_gallery_delete :
                                              R.mipmap.ic_gallery_delete_disabled);
    }

    private boolean isDeleteEnabled()
    {
        return deleteEnabled;
    }

    private void setShareEnabled(boolean state)
    {
        if (shareEnabled == state) {
            return;
        }

        shareEnabled = state;
        shareButton.setImageResource(state ? R.mipmap.ic_gallery_share :
                                             R.mipmap.ic_gallery_share_disabled);
    }

    private boolean isShareEnabled()
    {
        return shareEnabled;
    }

    private boolean isDownloadMode()
    {
        return downloadMode;
    }

    private void setDownloadMode(boolean state)
    {
        if (downloadMode == state) {
            return;
        }

        downloadMode = state;
        updateDownloadIcon();
    }

    private boolean isDownloadEnabled()
    {
        return downloadEnabled;
    }

    private void setDownloadEnabled(boolean state)
    {
        if (downloadEnabled == state) {
            return;
        }

        downloadEnabled = state;
        updateDownloadIcon();
    }

    /**
     * Picks one of four icons: download or cancel-collection by downloadMode, each in its enabled
     * or disabled form.
     */
    private void updateDownloadIcon()
    {
        if (downloadMode) {
            downloadButton.setImageResource(downloadEnabled ? R.mipmap.ic_gallery_download : R.mipmap.ic_gallery_download_disabled);
        } else {
            downloadButton.setImageResource(downloadEnabled ? R.mipmap.ic_gallery_cancel_collection :
                                                               R.mipmap.ic_gallery_cancel_collection_disabled);
        }
    }

    /**
     * loadingActive is the flag for an expected drone load, while isLoadingVisible reads the
     * overlay itself; the two can differ.
     */
    private boolean isLoadingActive()
    {
        return loadingActive;
    }

    private void setLoadingActive(boolean state)
    {
        loadingActive = state;
    }

    private boolean isLoadingVisible()
    {
        return loadingLayout.getVisibility() == View.VISIBLE;
    }

    private void showLoading()
    {
        loadingAnimator.start();
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        loadingAnimator.end();
        loadingLayout.setVisibility(View.GONE);
    }
}
