/*
 * Shows a full-screen, swipeable preview of gallery photos and videos, and lets the user delete,
 * share, download, collect, edit and play the current item. Clicks, swipes, page changes and
 * GalleryManager callbacks are turned into numbered messages on messageHandler, and handleMessage
 * dispatches each code to one method. Multi-step operations keep their later steps in
 * pendingActions: a dialog reply or a download result removes one action and starts the next, such
 * as download then share. The item list, the current index and item, and the counts of items
 * matching filters 1 and 2 are shared by the pager adapter and these methods. The inner
 * VideoPlayer drives a MediaPlayer on the SurfaceView and uses its own separate message codes.
 */
package com.fentarel.android.ob.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.gallery.AlertBoxController;
import com.fentarel.android.gallery.GalleryActivityLayout;
import com.fentarel.android.gallery.GalleryCacheFileDescriptor;
import com.fentarel.android.gallery.GalleryEditedFileDescriptor;
import com.fentarel.android.gallery.GalleryFileDescriptor;
import com.fentarel.android.gallery.GalleryHandler;
import com.fentarel.android.gallery.GalleryItem;
import com.fentarel.android.gallery.GalleryManager;
import com.fentarel.android.gallery.GalleryProgressBox;
import com.fentarel.android.gallery.GalleryShareManager;
import com.fentarel.mediaeditor.imageeditor.activity.EditImageActivity;
import com.fentarel.mediaeditor.videoeditor.activity.EditVideoActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Full-screen preview of the gallery photos and videos.
 */
public final class GalleryPreviewActivity extends BaseActivity {

    /**
     * Follow-up steps waiting for a dialog reply or a download result. addPendingAction never
     * stores the same constant twice, so each step can be consumed at most once by
     * removePendingAction.
     */
    private enum PendingAction {
        SHARE,              // start sharing
        DOWNLOADandSHARE,   // download before sharing
        DELETE,             // delete a file
        DELETEandDOWNLOAD,  // delete the existing file and then download the other version
        SWITCHandDOWNLOAD,  // switch resolution and download
        PLAY,               // play a video
        DOWNLOADandEDIT,    // download before editing
        EDIT                // open the editor
    }

    /**
     * Whether the overlay button on video pages is shown.
     */
    private boolean overlayVisible = true;
    private GalleryActivityLayout activityLayout;
    private ViewPager viewPager;
    private SurfaceView surfaceView;
    private ImageButton backButton;
    private ImageButton editorButton;
    private ImageButton deletePlayPauseButton;
    private ImageButton shareButton;
    private ImageButton downloadCollectButton;
    private TextView photosNumText;
    private TextView videosNumText;
    private TextView positionText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView videoTypeText;
    private SeekBar seekBar;
    private LinearLayout topBar;
    private RelativeLayout bottomBar;
    private LinearLayout playbackTimeInfo;
    private GalleryProgressBox fileOperator;
    private AlertBoxController dialogHelper;
    private GalleryShareManager shareHelper;
    private String downloadingMessage;
    private String downloadingStatusMessage;
    private PagerAdapter pagerAdapter;
    private VideoPlayer videoPlayer;
    /**
     * Items shown by the pager, in the order the manager delivered them. Writes are wrapped in
     * synchronized (items), and the adapter reads it under the same lock.
     */
    private final ArrayList<GalleryItem> items = new ArrayList<>();
    /**
     * Item on the selected page. It first comes from the "file" parcelable in the intent, and
     * onFileListLoaded later swaps in the matching list entry found by isSameSerial.
     */
    private GalleryItem currentItem;
    /**
     * Index of currentItem in items. Every change is paired with setPositionText(currentIndex +
     * 1), so the indicator shows a 1-based position.
     */
    private int currentIndex;
    private int photoCount;
    private int videoCount;
    /**
     * Filter value from the intent extras. It picks the delete call, the meaning of the
     * download/collect button and the video-type label.
     */
    private int filter;
    private int group = 0;
    private int orientation;
    /**
     * Display length along the landscape width, measured in initViews. For a 1080 x 1920 screen
     * held upright this is 1920 and portraitLength is 1080, whatever the current orientation.
     */
    private int landscapeLength;
    private int portraitLength;
    /**
     * Mirrors playback mode as set by setPlaybackMode. While true, the delete button acts as
     * play/pause and download actions are skipped.
     */
    private boolean playing;
    /**
     * Read by the bottom-bar animation so that showing the bars does not make a disabled download
     * button clickable again.
     */
    private boolean downloadEnabled;
    private ArrayList<PendingAction> pendingActions = new ArrayList<>();
    /**
     * Weak reference to the GalleryManager singleton. It stays null until message 20 runs
     * onManagerReady, so callers before that point must not rely on it.
     */
    private WeakReference<GalleryManager> managerRef;
    /**
     * Central dispatcher: each numeric code maps to one method, and boolean, int or object
     * arguments are unpacked from the message by getBoolArg, getIntArg or takeObject.
     */
    private GalleryHandler messageHandler = new GalleryHandler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                closeActivity();
            } else if (message.what == 2) {
                loadFileList();
            } else if (message.what == 3) {
                deleteCurrentFile();
            } else if (message.what == 4) {
                shareCurrentFile();
            } else if (message.what == 5) {
                downloadCurrentFile();
            } else if (message.what == 6) {
                collectCurrent();
            } else if (message.what == 7) {
                downloadOrCollect();
            } else if (message.what == 8) {
                // Code 8 is used as a delayed auto-hide: callers cancel any pending 8 and post a
                // new one with false after 3000 ms, so only the latest timer hides the controls.
                setControlsShown(getBoolArg(message, false));
            } else if (message.what == 9) {
                // Posted by VideoPlayer.onVideoSizeChanged with the decoded video width and
                // height.
                onVideoSizeChanged((IntPair) takeObject(message));
            } else if (message.what == 1000) {
                onMediaUpdated();
            } else if (message.what == 2000) {
                // Codes 2000 to 2004 handle the answers to the confirmation and resolution dialogs
                // and act only on the pending actions they find.
                clearDeleteActions();
            } else if (message.what == 2001) {
                onDeleteConfirmed();
            } else if (message.what == 2002) {
                onSwitchToOriginal();
            } else if (message.what == 2003) {
                onSwitchToCompressed();
            } else if (message.what == 2004) {
                cancelSwitchDownload();
            } else if (message.what == 20) {
                // Posted once, as the last step of initViews, so the manager is set up only after
                // the views and helpers exist.
                onManagerReady();
            } else if (message.what == 21) {
                // Posted through refreshListener; the flag tells whether the current item can
                // still be downloaded.
                updateItemState(getBoolArg(message, false));
            } else if (message.what == 22) {
                onFileListLoaded((MessageArgs) takeObject(message));
            } else if (message.what == 23) {
                // Posted by itemRemovedListener through postItemRemoved and handled by
                // onItemChanged.
                onItemChanged((GalleryItem) takeObject(message));
            } else if (message.what == 24) {
                // Posted by itemStateListener with a FlaggedValue; onItemRemoved uses only its
                // value.
                onItemRemoved((FlaggedValue) takeObject(message));
            } else if (message.what == 25) {
                onDownloadProgress((GalleryManager.DownloadProgress) takeObject(message));
            } else if (message.what == 26) {
                onDownloadResult(getIntArg(message, -1));
            } else if (message.what == 27) {
                toggleControls();
            } else if (message.what == 28) {
                playVideo();
            } else if (message.what == 29) {
                selectPage(getIntArg(message, -1));
            } else if (message.what == 30) {
                // Posted by managerUpdateListener, the manager's no-space callback, through
                // postReload.
                onNoStorageSpace();
            } else if (message.what == 31) {
                onSurfaceTapped();
            } else if (message.what == 32) {
                // Posted by the surface touch listener: argument 0 moves to the previous page, 1
                // to the next.
                navigatePage(getIntArg(message, -1));
            } else if (message.what == 33) {
                onOrientationChanged(getIntArg(message, -1));
            } else if (message.what == 34) {
                onEditClicked();
            } else if (message.what == 35) {
                setEditButtonVisible(getBoolArg(message, false));
            } else {
                Log.w("GalleryPreviewActivity", "Unknown message (" + message.what + ") received!");
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed first so the manager stops posting into the handler. Then the
        // player is released and queued messages are dropped, so no handler code runs on a
        // destroyed activity. A download is cancelled only when the progress box is showing, which
        // is while downloadFile's request is in flight.
        unregisterListeners();
        videoPlayer.release();
        messageHandler.cancelAll();
        if (fileOperator.isShowing() && managerRef != null && managerRef.get() != null) {
            managerRef.get().cancelDownloads();
        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks are not handled directly. Each view id posts a message code, so clicks are queued
        // with the manager callbacks.
        switch (view.getId()) {
            case R.id.activity_gallery_preview:
                messageHandler.sendMessage(27);
                break;
            case R.id.ibtn_goback:
                messageHandler.sendMessage(1);
                break;
            case R.id.ibtn_delete_play_pause:
                messageHandler.sendMessage(3);
                break;
            case R.id.ibtn_share:
                messageHandler.sendMessage(4);
                break;
            case R.id.ibtn_download_collect:
                messageHandler.sendMessage(7);
                break;
            case R.id.ic_gallery_surface_view:
                messageHandler.sendMessage(31);
                break;
            case R.id.ibtn_media_editor:
                messageHandler.sendMessage(34);
                break;
            default:
                break;
        }
    }

    /**
     * Displays the view pager.
     *
     * @param index The initial position.
     */
    private void setupPager(int index) {
        // Resets the counters and recounts them over the whole list. Items matching filter 1
        // increase photoCount, otherwise those matching filter 2 increase videoCount; an item
        // matching neither is not counted.
        currentIndex = index;
        setPositionText(currentIndex+1);
        showPageIndicator();
        photoCount = 0;
        videoCount = 0;
        for (GalleryItem item : items) {
            if (item.matchesFilter(1)) {
                ++photoCount;
            } else if (item.matchesFilter(2)) {
                ++videoCount;
            }
        }
        updateCounts();
        // Setting the adapter before setCurrentItem lets the pager jump directly to the given
        // index.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // Old listeners are cleared because setupPager runs again on every new file list, and
        // otherwise each call would add another listener that posts message 29.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page selection is sent through message 29, so selectPage runs in handleMessage
                // with the other state changes.
                messageHandler.sendMessageInt(29, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void closeActivity() {
        finish();
    }

    /**
     *  Loads the file list of the correspond group.
     */
    private void loadFileList() {

        // The result comes back asynchronously through fileListListener as message 22, tagged with
        // the group so onFileListLoaded can tell whether it belongs to this group.
        if (managerRef.get() != null) {
            managerRef.get().getMediaFiles(filter, group, fileListListener);
        }
    }

    /**
     * Marks a pending action.
     *
     * @param action The given action.
     */
    private void addPendingAction(PendingAction action) {
        // A duplicate is ignored, so showing the same dialog twice still queues one action. For
        // example, adding DELETE twice leaves a single DELETE.
        if (pendingActions.indexOf(action) < 0) {
            pendingActions.add(action);
        }
    }


    /**
     * Returns whether the action was queued. Callers use this to run a step only if it was still
     * pending, which consumes it at the same time.
     */
    private boolean removePendingAction(PendingAction action) {
        return pendingActions.remove(action);
    }

    /**
     * Deletes the current file.
     */
    private void deleteCurrentFile() {
        // While a video plays, this button is the play/pause button (setPlaybackMode swaps its
        // icon), so a tap toggles playback and restarts the 3-second auto-hide instead of offering
        // deletion.
        if (!isPlaying()) {
            dialogHelper.showThreeButtons(R.string.gallery_msg_delete_current_file, R.string.gallery_btn_cancel, R.string.gallery_btn_ok);
            addPendingAction(PendingAction.DELETE);
        } else {
            videoPlayer.togglePlayPause();
            messageHandler.cancel(8);
            messageHandler.sendDelayedBool(8, false, 3000);
        }
    }

    /**
     * Shares the current file.
     */
    private void shareCurrentFile() {
        GalleryItem item;
        // Local items are shared as they are; others need a cached copy, downloading
        // one first if missing.
        if (currentItem.isLocal()) {
            item = currentItem;
        } else if (!currentItem.hasCacheDescriptor()) {
            dialogHelper.showThreeButtons(R.string.gallery_msg_not_downloaded, R.string.gallery_btn_cancel, R.string.gallery_btn_download);
            addPendingAction(PendingAction.DOWNLOADandSHARE);
            return;
        } else {
            item = ((GalleryFileDescriptor)currentItem).getCacheDescriptor();
        }
        // shareItem returning false shows a no-app dialog; otherwise the share panel is opened.
        if (!shareHelper.shareItem(item)) {
            dialogHelper.showTwoButtons(R.string.gallery_msg_no_share_app, R.string.gallery_btn_ok);
        } else {
            shareHelper.showPanel();
        }
    }

    /**
     * Downloads a remote file.
     */
    private void downloadFile(GalleryFileDescriptor file) {
        // The progress box starts at 0 bytes; onDownloadProgress fills in received size and speed,
        // and onDownloadResult hides it.
        fileOperator.show(downloadingMessage, downloadingStatusMessage + "0B");
        ArrayList<GalleryFileDescriptor> files = new ArrayList<>();
        files.add(file);
        if (managerRef.get() != null) {
            managerRef.get().downloadFiles(files, downloadListener);
        }
        // For items matching filter 2, the play/download overlay is hidden during the download and
        // shown again by onDownloadResult or onNoStorageSpace.
        if (currentItem.matchesFilter(2)) {
            setOverlayVisible(false);
        }
    }

    /**
     * Downloads the current file.
     */
    private void downloadCurrentFile() {
        GalleryFileDescriptor remoteFile = (GalleryFileDescriptor)currentItem;
        // Items matching filter 2 never download straight away from here: they open a dialog and
        // queue a pending action that the reply consumes. Other items download at once. Nothing
        // happens during playback.
        if (remoteFile.matchesFilter(2)) {
            if (isPlaying()) return;
            if (!remoteFile.isLocal()) {
                // The reply arrives as 2002 (onSwitchToOriginal), 2003 (onSwitchToCompressed) or
                // 2004 (cancel), and each of these needs SWITCHandDOWNLOAD to be pending.
                dialogHelper.showFourButtons(R.string.gallery_msg_video_not_downloaded, R.string.gallery_compressed_video, R.string.gallery_original_video, R.string.gallery_btn_cancel);
                addPendingAction(PendingAction.SWITCHandDOWNLOAD);
            } else if (remoteFile.isChecked()) {
                // to original version
                dialogHelper.showThreeButtons(R.string.gallery_msg_delete_compressed_video, R.string.gallery_btn_cancel, R.string.gallery_btn_download);
                // After confirmation, onDeleteConfirmed deletes the local copy and queues
                // SWITCHandDOWNLOAD. The new download is then started by onItemChanged once the
                // manager reports the item as no longer local.
                addPendingAction(PendingAction.DELETEandDOWNLOAD);
            } else {
                // to compressed version
                dialogHelper.showThreeButtons(R.string.gallery_msg_delete_original_video, R.string.gallery_btn_cancel, R.string.gallery_btn_download);
                addPendingAction(PendingAction.DELETEandDOWNLOAD);
            }
        } else {
            downloadFile(remoteFile);
        }
    }

    private void collectCurrent() {
        // A one-element list is built because the manager API takes a list of items.
        ArrayList<GalleryItem> collections = new ArrayList<>();
        collections.add(currentItem);
        if (managerRef.get() != null) {
            // The flag is the inverse of isCollected(), matching the collect or cancel-collection icon
            // chosen in enableDownload.
            managerRef.get().setItemsProtected(collections, !currentItem.isCollected());
        }
    }

    /**
     * Downloads a remote file or collects the current file.
     */
    private void downloadOrCollect() {
        // With filter 1 the shared button downloads; with any other filter it toggles the
        // collected state.
        if (filter == 1) {
            downloadCurrentFile();
        } else {
            collectCurrent();
        }
    }

    /**
     * Switches the status of the controls view.
     */
    private void setControlsShown(boolean show) {
        setControlsVisible(show);
    }

    /**
     * Resizes and repositions the video surface. The given size is the original
     * resolution of the video.
     *
     * @param width The video width.
     * @param height The video height.
     */
    private void resizeSurface(int width, int height) {
        final float factor;
        // The scale factor is the larger of the two ratios of video size to screen size, so the
        // fitted video fills one screen dimension and stays within the other. Example in portrait
        // on a 1080 x 1920 screen with a 1280 x 720 video: factor = max(1280/1080, 720/1920) ≈
        // 1.185, giving about 1080 x 608.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            factor = Math.max(width * 1.0f / landscapeLength, height * 1.0f / portraitLength);
        } else {
            factor = Math.max(width * 1.0f / portraitLength, height * 1.0f / landscapeLength);
        }
        // Math.ceil rounds up, so the fitted size can exceed the exact quotient by up to one
        // pixel.
        int fitWidth = (int)Math.ceil(width / factor), fitHeight = (int)Math.ceil(height / factor);
        // Skips the layout pass when the surface already has exactly the fitted size.
        if (surfaceView.getWidth() == fitWidth && surfaceView.getHeight() == fitHeight) return;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fitWidth, fitHeight);
        // Centering keeps the letterbox bars equal on both sides of the fitted surface.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
    }

    /**
     * Resizes and repositions the video surface.
     *
     * @param size The video size.
     */
    private void onVideoSizeChanged(GalleryHandler.IntPair size) {
        if (size != null) resizeSurface(size.first, size.second);
    }

    /**
     * This event occurs when the gallery updates the media info.
     */
    private void onMediaUpdated() {
        // Drops the follow-ups that would run after a download and cancels any downloads in
        // progress, so a finishing download starts no share, play or edit.
        removePendingAction(PendingAction.SHARE);
        removePendingAction(PendingAction.PLAY);
        removePendingAction(PendingAction.EDIT);
        if (managerRef.get() != null) {
            managerRef.get().cancelDownloads();
        }
    }

    private void removeCurrentItem() {
        // removes the current item
        if (currentItem.matchesFilter(1)) {
            // The counters are adjusted by the removed item's type before the list changes, using
            // the same filter-1-then-2 test as setupPager.
            --photoCount;
        } else if (currentItem.matchesFilter(2)) {
            --videoCount;
        }
        updateCounts();
        try {
            synchronized (items) {
                // The IndexOutOfBoundsException catch turns a stale currentIndex into a logged
                // warning instead of a crash.
                items.remove(currentIndex);
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.w("GalleryPreviewActivity", "Current index " + currentIndex + " out of bounds: " + items.size());
        }
        // Removing the last remaining item closes the preview.
        if (items.size() == 0) closeActivity();
        else {
            // When the removed item was not the last one, the item that moved into the same index
            // becomes current; selectPage accepts it because the offset is 0. When the last index
            // was removed, nothing is selected here. For example, with 5 items and currentIndex 2,
            // item 3 moves to index 2 and becomes current.
            if (items.size() > currentIndex) {
                selectPage(currentIndex);
            }
            // getItemPosition returns POSITION_NONE, so this rebuilds every page from the updated
            // list.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void clearDeleteActions() {
        // This handles the cancel reply: all four dialog-started actions are dropped.
        // SWITCHandDOWNLOAD is left alone, since its dialog cancels through 2004.
        removePendingAction(PendingAction.DELETE);
        removePendingAction(PendingAction.DELETEandDOWNLOAD);
        removePendingAction(PendingAction.DOWNLOADandSHARE);
        removePendingAction(PendingAction.DOWNLOADandEDIT);

    }

    /**
     * Takes a one-element list of the current item; the casts require a GalleryFileDescriptor in
     * each branch.
     */
    private void deleteCurrentFromManager() {
        // Picks the delete call by the item's state: remote, then local, then cached; an item
        // with none of these is not deleted.
        if (currentItem.isRemote()) {
            ArrayList<GalleryFileDescriptor> remoteList = new ArrayList<>();
            remoteList.add((GalleryFileDescriptor) currentItem);
            managerRef.get().deleteRemoteFiles(remoteList);
        } else if (currentItem.isLocal()) {
            ArrayList<GalleryFileDescriptor> localList = new ArrayList<>();
            localList.add((GalleryFileDescriptor) currentItem);
            managerRef.get().deleteLocalFiles(localList);
        } else if (currentItem.hasCacheDescriptor()) {
            ArrayList<GalleryCacheFileDescriptor> cacheList = new ArrayList<>();
            cacheList.add(((GalleryFileDescriptor) currentItem).getCacheDescriptor());
            managerRef.get().deleteCacheFiles(cacheList);
        }
    }

    private void onDeleteConfirmed() {
        // Only the first pending action found is handled, in the order DELETE, DELETEandDOWNLOAD,
        // DOWNLOADandSHARE, DOWNLOADandEDIT, so one confirm reply completes one step.
        if (removePendingAction(PendingAction.DELETE)) {
            if (managerRef.get() != null) {
                // The delete call depends on the filter value. Filter 5 chooses by the runtime
                // type, and any other filter logs a warning and returns before the item is removed
                // from the list.
                if (filter == 1) {

                    deleteCurrentFromManager();

                } else if (filter == 3) {
                    ArrayList<GalleryFileDescriptor> list = new ArrayList<>();
                    list.add((GalleryFileDescriptor) currentItem);
                    managerRef.get().deleteLocalFiles(list);

                } else if (filter == 4) {
                    ArrayList<GalleryCacheFileDescriptor> list = new ArrayList<>();
                    list.add((GalleryCacheFileDescriptor) currentItem);
                    managerRef.get().deleteCacheFiles(list);

                } else if (filter == 5) {
                    if (currentItem instanceof GalleryFileDescriptor) {
                        ArrayList<GalleryFileDescriptor> localList = new ArrayList<>();
                        localList.add((GalleryFileDescriptor) currentItem);
                        managerRef.get().deleteLocalFiles(localList);
                    } else if (currentItem instanceof GalleryCacheFileDescriptor) {
                        ArrayList<GalleryCacheFileDescriptor> cacheList = new ArrayList<>();
                        cacheList.add((GalleryCacheFileDescriptor) currentItem);
                        managerRef.get().deleteCacheFiles(cacheList);
                    } else {
                        ArrayList<GalleryEditedFileDescriptor> editList = new ArrayList<>();
                        editList.add((GalleryEditedFileDescriptor) currentItem);
                        managerRef.get().deleteEditedFiles(editList);
                    }
                } else if (filter == 6){
                        ArrayList<GalleryEditedFileDescriptor> editList = new ArrayList<>();
                        editList.add((GalleryEditedFileDescriptor) currentItem);
                        managerRef.get().deleteEditedFiles(editList);
                } else {
                    Log.w("GalleryPreviewActivity", "Unknown filter while deleting the file: " + filter);
                    return;
                }
            }
            // The item leaves the on-screen list even when the manager reference has been cleared,
            // so the preview reflects the user's choice either way.
            removeCurrentItem();
        } else if (removePendingAction(PendingAction.DELETEandDOWNLOAD)) {
            ArrayList<GalleryFileDescriptor> remoteList = new ArrayList<>();
            remoteList.add((GalleryFileDescriptor)currentItem);
            if (managerRef.get() != null) {
                managerRef.get().deleteLocalFiles(remoteList);
            }
            // No download starts here; the queued SWITCHandDOWNLOAD is consumed by onItemChanged
            // when the manager reports the item as no longer local.
            addPendingAction(PendingAction.SWITCHandDOWNLOAD);
        } else if (removePendingAction(PendingAction.DOWNLOADandSHARE)) {
            addPendingAction(PendingAction.SHARE);
            // Message 5 runs downloadCurrentFile; on result 1, onDownloadResult sees SHARE and
            // posts 4 to share the now-cached copy.
            messageHandler.sendMessage(5);
        }else if(removePendingAction(PendingAction.DOWNLOADandEDIT))
        {
            addPendingAction(PendingAction.EDIT);
            // After a successful download, onDownloadResult finds EDIT and opens the editor; it
            // also drops any PLAY so the video does not start as well.
            messageHandler.sendMessage(5);
        }
    }

    private void onSwitchToOriginal() {

        // Runs only while the resolution dialog's action is pending, so a late or repeated reply
        // does nothing. The checked flag is set before downloading so the download and the type
        // label use it, and PLAY is queued to start playback after a successful download.
        if (removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
            GalleryFileDescriptor remoteFile = (GalleryFileDescriptor)currentItem;

            remoteFile.setChecked(true);
            updateVideoType(true);
            downloadFile(remoteFile);
            addPendingAction(PendingAction.PLAY);
        }
    }

    private void onSwitchToCompressed() {
        // Same sequence as onSwitchToOriginal, with the checked flag cleared instead of set.
        if (removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
            GalleryFileDescriptor remoteFile = (GalleryFileDescriptor)currentItem;
            remoteFile.setChecked(false);
            updateVideoType(true);
            downloadFile(remoteFile);
            addPendingAction(PendingAction.PLAY);
        }
    }

    private void cancelSwitchDownload() {
        removePendingAction(PendingAction.SWITCHandDOWNLOAD);
    }

    /**
     * Registers the listeners and loads the file list.
     */
    private void onManagerReady() {
        // Listeners are registered before the first list request so that changes reported during
        // loading are not lost.
        managerRef = new WeakReference<>(GalleryManager.getInstance());
        registerListeners();
        loadFileList();
        // The manager's answer comes back through editListener as message 35, which shows or hides
        // the editor button.
        if (managerRef.get() != null) managerRef.get().refreshEditorEnabled();
    }

    /**
     * @param arg True to indicate the current item can be downloaded.
     */
    private void updateItemState(boolean arg) {
        // Only a false flag with filter 1 changes the list. The preview then closes if the current
        // item has no local or cached copy; otherwise the list is trimmed to items with the same
        // serial, and the position and counts are reset to describe a single item.
        if (!arg && filter == 1) {
            // if the current item was or is a local file, keep it.
            if (!currentItem.isLocal() && !currentItem.hasCacheDescriptor()) {
                closeActivity();
                return;
            }
            // The || stops at the first true call, so at most one of the two actions is removed;
            // either way the open download dialog is closed because it can no longer complete.
            if (removePendingAction(PendingAction.DELETEandDOWNLOAD) || removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
                dialogHelper.hide();
            }
            // keeps only the current item
            synchronized (items) {
                Iterator<GalleryItem> itemIterator = items.iterator();
                while (itemIterator.hasNext()) {
                    GalleryItem item = itemIterator.next();
                    if (!currentItem.isSameSerial(item)) itemIterator.remove();
                }
            }
            currentIndex = 0;
            setPositionText(currentIndex+1);
            if (currentItem.matchesFilter(1)) {
                photoCount = 1;
                videoCount = 0;
            } else if (currentItem.matchesFilter(2)) {
                videoCount = 1;
                photoCount = 0;
            }
            updateCounts();
            pagerAdapter.notifyDataSetChanged();
        }
        // The label is not touched during playback; playVideo hides it when playback starts.
        if (!isPlaying()) updateVideoType(arg);
        if (arg) {
            enableDownload();
        } else {
            disableDownload();
        }
    }

    /**
     * @param args The parameters incl. the group number and the file list.
     */
    private void onFileListLoaded(GalleryHandler.MessageArgs args) {
        // An empty result closes the preview only if nothing is shown yet and the result is for
        // this activity's group; results for other groups are ignored.
        if (args == null) return;
        int gp = args.arg2;
        ArrayList<GalleryItem> files = (ArrayList<GalleryItem>) GalleryHandler.cast(args.extra);
        if (files == null || files.size() == 0) {
            if (items.size() == 0 && gp == group) {
                Log.w("GalleryPreviewActivity", "mMedisFilesList is still empty, go back.");
                closeActivity();
            }
            return;
        }

        // A list with the same number of entries as the current one is not applied, so items stays
        // unchanged.
        if (files.size() == items.size()) return;
        // The current item from the intent is needed to find the starting page, so without it the
        // preview closes.
        if (currentItem == null) {
            Log.w("GalleryPreviewActivity", "Still not know the current file info, go back!");
            closeActivity();
            return;
        }
        //reads from files and puts them successively in a list
        synchronized (items) {
            items.clear();
        }
        int offset = 0, position = 0;
        for (GalleryItem file : files) {
            synchronized (items) {
                items.add(file);
            }
            // The list entry with the same serial replaces currentItem so later state checks use
            // the manager's object, and its position becomes the first page. If no entry matches,
            // the pager opens at index 0.
            if (currentItem.isSameSerial(file)) {
                currentItem = file;
                offset = position;
            }
            ++position;
        }
        enableDownload();

        if (!isPlaying()) updateVideoType(currentItem.matchesFilter(2));
        // configure the Pager
        setupPager(offset);
    }

    private void onItemChanged(GalleryItem item) {
        if (item == null) return;
        if (items.size() == 0) return;

        // A change to the current item refreshes it in place; a change to any other item reloads
        // the whole list after 500 ms. The earlier reload request is cancelled first, so a burst
        // of changes results in one reload.
        if (currentItem.isSameSerial(item)) {
            // The drone file has been changed, start downloading.
            if (filter != 1) {
                enableDownload();
            } else if (!item.isLocal() && removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
                // adjust the current file
                GalleryFileDescriptor remoteFile = (GalleryFileDescriptor)currentItem;
                remoteFile.setChecked(!remoteFile.isChecked());
                updateVideoType(true);
                downloadFile(remoteFile);
                addPendingAction(PendingAction.PLAY);
            }
            pagerAdapter.notifyDataSetChanged();
        } else {
            // fetch another file list to keep them the same.
            messageHandler.cancel(2);
            messageHandler.sendDelayed(2, 500);
        }
    }

    private void onItemRemoved(GalleryHandler.FlaggedValue arg) {
        if (arg == null || arg.value == null) return;
        GalleryItem item = (GalleryItem)arg.value;
        // Only filter 1 is handled; for any other filter this message does nothing.
        if (filter != 1) return;

        if (currentItem.isSameSerial(item)) {
            // The current file stays on screen while a local or cached copy exists; download is
            // disabled when it is also no longer remote.
            if (currentItem.isLocal() || currentItem.hasCacheDescriptor()) {
                if (!currentItem.isRemote()) {
                    if (removePendingAction(PendingAction.DELETEandDOWNLOAD) || removePendingAction(PendingAction.SWITCHandDOWNLOAD)) {
                        dialogHelper.hide();
                    }
                    disableDownload();
                }
            } else {
                closeActivity();
            }
            return;
        }

        synchronized (items) {
            // items.remove(Object) depends on the item's equality. An item not in the list leaves
            // the index and counts untouched.
            if (!items.remove(item)) return;
        }
        // The current index is recomputed because removing an earlier item shifts the current one
        // down by one.
        currentIndex = items.indexOf(currentItem);
        setPositionText(currentIndex+1);
        if (item.matchesFilter(1)) {
            --photoCount;
        } else if (item.matchesFilter(2)) {
            --videoCount;
        }
        updateCounts();
        pagerAdapter.notifyDataSetChanged();
    }

    private void onDownloadProgress(GalleryManager.DownloadProgress status) {
        if (status == null) return;
        // Downloading progress.
        if (status.percent < 101) {
            fileOperator.update(downloadingMessage, downloadingStatusMessage + GalleryItem.formatSize(status.receivedSize) + " (" + GalleryItem.formatSpeed(status.receivedSize, status.totalSize) + ")", status.percent);
        }
    }

    private void onDownloadResult(int result) {
        // Downloading result.
        fileOperator.hide();
        // The button icon and overlay are restored for every result, before the result is
        // examined.
        enableDownload();
        if (currentItem.matchesFilter(2)) setOverlayVisible(true);
        // Any result other than 1 drops every post-download step. Result 3 ends silently; every
        // other result shows a failure dialog.
        if (result != 1) {
            removePendingAction(PendingAction.SHARE);
            removePendingAction(PendingAction.PLAY);
            removePendingAction(PendingAction.EDIT);
            if (result != 3) {
                dialogHelper.showTwoButtons(R.string.gallery_msg_downloading_failed, R.string.gallery_btn_ok);
            }
            return;
        }
        // Only result 1 runs a follow-up, and only one of them, in the order SHARE, EDIT, PLAY;
        // EDIT also drops a queued PLAY.
        if (removePendingAction(PendingAction.SHARE)) {
            messageHandler.sendMessage(4);
        } else if(removePendingAction(PendingAction.EDIT)){
            removePendingAction(PendingAction.PLAY);
            openEditor();
        } else if (removePendingAction(PendingAction.PLAY)) {
            messageHandler.sendMessage(28);
        }
    }

    private void toggleControls() {
        // A pending toggle (27) is cancelled, so two quick taps end up as a single toggle.
        messageHandler.cancel(27);
        setControlsVisible(!isControlsVisible());
    }

    /**
     * Plays the video.
     */
    private void playVideo() {
        String uri = null;
        if (currentItem.isLocal()) {
            // Path is built as getDirectory() followed by getLocalFileName(), the same order used elsewhere in
            // this class.
            uri = currentItem.getDirectory() + currentItem.getLocalFileName();
        } else if (filter == 1) {
            if (currentItem.hasCacheDescriptor()) {
                GalleryCacheFileDescriptor cache = ((GalleryFileDescriptor)currentItem).getCacheDescriptor();
                uri = cache.getDirectory() + cache.getLocalFileName();
            } else {
                dialogHelper.showFourButtons(R.string.gallery_msg_video_not_downloaded, R.string.gallery_compressed_video, R.string.gallery_original_video, R.string.gallery_btn_cancel);
                addPendingAction(PendingAction.SWITCHandDOWNLOAD);
            }
        }

        if (uri != null) {
            // The type label is hidden during playback, the controls are shown and then
            // auto-hidden after 3 seconds, and prepareAsync eventually leads to onPrepared, which
            // starts playback.
            updateVideoType(false);
            setControlsVisible(true);
            setPlaybackMode(true);
            videoPlayer.loadVideo(uri);
            videoPlayer.prepare();
            messageHandler.sendDelayedBool(8, false, 3000);
        }
    }

    private boolean trySelectPage(int position) {
        // Accepts only an index within the list and at most one page away from the current one.
        // With currentIndex 4, positions 3, 4 and 5 are accepted and 6 is rejected, because a
        // pager page change moves by one page.
        if (position >= 0 && position < items.size()) {
            int offset = position - currentIndex;
            if (offset < -1 || offset > 1) {
                return false;
            } else {
                setPositionText(position+1);
                currentIndex = position;
                GalleryItem item = items.get(position);
                // The button and label are refreshed only when the page holds a different item, so
                // reselecting the same item keeps its state.
                if (!item.isSameSerial(currentItem)) {
                    currentItem = item;
                    enableDownload();
                    updateVideoType(currentItem.matchesFilter(2));
                }
                return true;
            }
        }

        return false;
    }

    private void selectPage(int position) {
        if (!this.trySelectPage(position)) {
            Log.w("GalleryPreviewActivity", "Failed to select page #" + position);
        }
    }

    private void onNoStorageSpace() {
        fileOperator.hide();
        // Ends a download as onDownloadResult does for a failure, with its own no-space dialog.
        if (currentItem.matchesFilter(2)) {
            setOverlayVisible(true);
        }
        removePendingAction(PendingAction.SHARE);
        removePendingAction(PendingAction.PLAY);
        removePendingAction(PendingAction.EDIT);
        dialogHelper.showTwoButtons(R.string.gallery_msg_no_storage_space, R.string.gallery_btn_ok);
    }

    private void onSurfaceTapped() {
        // Repeated taps are collapsed. A tap does nothing while a swipe message (32) is queued or
        // after playback has stopped; otherwise it toggles the controls and restarts the 3-second
        // auto-hide only if they are now visible.
        messageHandler.cancel(31);
        if (messageHandler.hasPending(32) || videoPlayer.isStopped()) return;
        messageHandler.cancel(8);
        setControlsVisible(!isControlsVisible());
        if (isControlsVisible()) {
            messageHandler.sendDelayedBool(8, false, 3000);
        }
    }

    private void navigatePage(int direction) {
        int position;
        // Direction 0 moves back and 1 moves forward; any other value yields -1, which is ignored.
        if (direction == 0) {
            position = currentIndex - 1;
        } else if (direction == 1) {
            position = currentIndex + 1;
        } else {
            position = -1;
        }
        if (position > -1) {
            if (trySelectPage(position)) {
                // Leaving a page ends playback, which posts the player's message 3 to stop and
                // return to the pager, before the pager is moved to the new page.
                videoPlayer.onPlaybackEnded();
                viewPager.setCurrentItem(position);
            } else {
                Log.w("GalleryPreviewActivity", "Failed to select page #" + position);
            }
        }
    }

    private void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        // The screen lengths do not change with orientation, so only the factor axes swap; the
        // surface is refitted only while a video is on screen.
        if (isPlaying()) resizeSurface(videoPlayer.getVideoWidth(), videoPlayer.getVideoHeight());
        // Rebuilding the pages lets the new orientation apply to every page.
        pagerAdapter.notifyDataSetChanged();
        shareHelper.onOrientationChanged(orientation);
    }

    private boolean controlsVisible = true;

    private void setControlsVisible(final boolean visible) {
        // Calls with the current state return at once, so the bars never animate twice in the same
        // direction.
        if (visible == controlsVisible) return;
        controlsVisible = visible;
        if (visible) {
            animateTopBar(true, R.anim.view_top_in);
            animateBottomBar(true, R.anim.view_bottom_in);
        } else {
            animateTopBar(false, R.anim.view_top_out);
            animateBottomBar(false, R.anim.view_bottom_out);
        }
    }

    private void updateVideoType(boolean arg) {
        // Two label modes. With any filter other than 1, the label shows the resolution and frame
        // rate read from the file's metadata. With filter 1, it shows which copy is present: the
        // local version, a cached copy or only a thumbnail.
        if (filter != 1) {
            if (!arg) {
                videoTypeText.setVisibility(View.GONE);
                return;
            }
            // displays resolution of the current selected file.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            // Any missing or non-numeric metadata throws here and is swallowed, hiding the label;
            // the retriever is released in every case.
            try {
                String uri = currentItem.getDirectory() + currentItem.getLocalFileName(); // path
                if (!TextUtils.isEmpty(uri)) {
                    mmr.setDataSource(uri);
                    String strWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String strHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // 32: video frame count
                    String strFrameCount = mmr.extractMetadata(32);
                    String strDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String videoType;
                    int h = Integer.parseInt(strHeight);
                    // Known heights map to names; any other height is shown as "width x height",
                    // for example "1280 x 544".
                    if (h == 2160) {
                        videoType = "4K";
                    } else if (h == 1520) {
                        videoType = "2.7K";
                    } else if (h == 1080) {
                        videoType = "1080P";
                    } else if (h == 720) {
                        videoType = "720P";
                    } else if (h == 480) {
                        videoType = "480P";
                    } else {
                        videoType = strWidth + " x " + strHeight;
                    }

                    if (!TextUtils.isEmpty(strDuration) && !TextUtils.isEmpty(strFrameCount) &&
                            Long.parseLong(strDuration) != 0 && Integer.parseInt(strFrameCount) != 0) {
                        // The frame rate is frames times 1000 divided by milliseconds, rounded.
                        // For example, 1500 frames over 25000 ms give 60.5, truncated to 60. It is
                        // then snapped: below 40 becomes 30, 40 to 54 becomes 50, and 55 or more
                        // becomes 60. A measured 45 shows as "@50fps".
                        int fps = (int) (Integer.parseInt(strFrameCount) * 1000.0 / Long.parseLong(strDuration) + 0.5);
                        int snappedFps = fps < 40 ? 30 : (fps < 55 ? 50 : 60);
                        videoType += "@" + snappedFps + "fps";
                    }

                    videoTypeText.setText(videoType);
                    videoTypeText.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
                videoTypeText.setVisibility(View.GONE);
            } finally {
                // MediaMetadataRetriever.release declares IOException on newer platform levels,
                // which is why the call has its own try/catch.
                try { mmr.release(); } catch (java.io.IOException ignored) { }
            }

        } else if (!arg) {
            videoTypeText.setVisibility(View.GONE);
        } else {
            GalleryFileDescriptor remoteFile = (GalleryFileDescriptor)currentItem;
            int type;

            // For a local file, the checked flag chooses between the two version labels. Otherwise
            // the label shows whether only a cached copy or just a thumbnail is available.
            if (remoteFile.isLocal()) {
                type = remoteFile.isChecked() ? R.string.gallery_compressed_video : R.string.gallery_original_video;
            } else {
                type = remoteFile.hasCacheDescriptor() ? R.string.gallery_cache_video : R.string.gallery_thumbnail;
            }
            videoTypeText.setText(getResources().getString(type));
            videoTypeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the status of the overlay button.
     *
     * @param visible The intended visibility.
     */
    private void setOverlayVisible(boolean visible) {
        // The pages are rebuilt only when the value actually changes, because every page reads
        // overlayVisible when it is created.
        if (overlayVisible != visible) {
            overlayVisible = visible;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private static String formatTime(int time) {
        // Converts milliseconds to seconds and shows minutes and seconds, padding single digits
        // with a leading zero. For example, 125000 ms becomes 125 s, that is 2 minutes and 5
        // seconds, or "02:05".
        time /= 1000;
        String timeStr = String.valueOf(time / 60).length() == 2 ? time / 60 + ":" : "0" + time / 60 + ":";
        timeStr += String.valueOf(time % 60).length() == 2 ? time % 60 + "" : "0" + time % 60;
        return timeStr;
    }

    private void resizeSubsidiary(int width, int height) {
        //noinspection ConstantConditions
        RelativeLayout subWindow = (RelativeLayout)findViewById(R.id.gallery_subsidiary);
        ViewGroup.LayoutParams param = subWindow.getLayoutParams();
        // Heights of zero or below collapse the panel to 0.
        if (height > 0) {
            param.height = height;
        } else {
            param.height = 0;
        }
        subWindow.setLayoutParams(param);
    }

    private void setEditButtonVisible(boolean visible) {
        editorButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void postControlsVisible(boolean visible) {
        // Code 21 is handled by updateItemState, so the flag arrives as "can be downloaded" rather
        // than a visibility.
        messageHandler.sendMessageBool(21, visible);
    }

    private void postFileList(int filter, int group, ArrayList files) {
        // The filter argument is stored in MessageArgs but onFileListLoaded reads only the group
        // and the list.
        messageHandler.sendMessageObject(22, new GalleryHandler.MessageArgs(filter, group, files));
    }

    private void postItemRemoved(GalleryItem item) {
        messageHandler.sendMessageObject(23, item);
    }

    private void postItemState(GalleryItem item, boolean canBeDownloaded) {
        messageHandler.sendMessageObject(24, new GalleryHandler.FlaggedValue(canBeDownloaded, item));
    }

    private void postReload() {
        messageHandler.sendMessage(30);
    }

    /**
     * Listener callbacks only post messages, so the button visibility changes inside
     * handleMessage.
     */
    private void postEditButtonVisible(boolean visible) { messageHandler.sendMessageBool(35, visible); }

    private void registerListeners() {
        // Five manager listeners are added here and the same five are removed in
        // unregisterListeners. fileListListener and downloadListener are not registered; they are
        // passed with each request instead.
        if (managerRef.get() != null) {
            managerRef.get().addListener(refreshListener);
            managerRef.get().addListener(itemRemovedListener);
            managerRef.get().addListener(itemStateListener);
            managerRef.get().addListener(managerUpdateListener);
            managerRef.get().addListener(editListener);
        }
    }

    private void unregisterListeners() {
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().removeListener(refreshListener);
            managerRef.get().removeListener(itemRemovedListener);
            managerRef.get().removeListener(itemStateListener);
            managerRef.get().removeListener(managerUpdateListener);
            managerRef.get().removeListener(editListener);
        }
    }

    private void animateTopBar(boolean show, int animationRes)
    {
        Animation animation = AnimationUtils.loadAnimation(this, animationRes);
        // Showing takes 300 ms and hiding takes 800 ms. Because fill-after is off, the final
        // visibility is applied in onAnimationEnd.
        animation.setDuration(show ? 300 : 800);
        animation.setFillAfter(false);
        // listener for when animation starts and ends
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Clickability changes as the animation starts, so the back button does not take
                // taps while the bar slides out.
                backButton.setClickable(show);
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                topBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // nothing to do here
            }
        });

        topBar.startAnimation(animation);
    }

    private void animateBottomBar(boolean show, int animationRes)
    {
        Animation animation = AnimationUtils.loadAnimation(this, animationRes);
        animation.setDuration(show ? 300 : 800);
        animation.setFillAfter(false);
        // listener for when animation starts and ends
        animation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                deletePlayPauseButton.setClickable(show);
                shareButton.setClickable(show);
                // The download button becomes clickable on show only when downloading is enabled,
                // so disableDownload's state survives a hide and show.
                if (downloadEnabled) {
                    downloadCollectButton.setClickable(show);
                }
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // nothing to do here
            }
        });

        bottomBar.startAnimation(animation);
    }

    private void showPageIndicator()
    {
        positionText.setVisibility(View.VISIBLE);

    }

    private void setPositionText(int index)
    {
        // The total is read from items at call time, so callers update the list before refreshing
        // the text.
        positionText.setText(index + "/" + items.size());
    }

    private void updateCounts()
    {
        photosNumText.setText(photoCount + "");
        videosNumText.setText(videoCount + "");
    }

    private void disableDownload() {
        downloadEnabled = false;
        downloadCollectButton.setClickable(false);
        downloadCollectButton.setImageResource(R.mipmap.ic_gallery_download_disabled);
    }

    /**
     * Enabling is the default, but with filter 1 a local item that does not match filter 2 falls
     * through to disableDownload. A local item matching filter 2 gets the downloaded icon, and
     * tapping it opens the switch-version dialog in downloadCurrentFile.
     */
    private void enableDownload() {
        downloadEnabled = true;
        downloadCollectButton.setClickable(true);

        // In filter 1 the icon depends on the item state; a local item that does not
        // match filter 2 ends up disabled.
        if (filter == 1) {
            if (!currentItem.isLocal()) {
                downloadCollectButton.setImageResource(R.mipmap.ic_gallery_download);
            } else if (currentItem.matchesFilter(2)) {
                downloadCollectButton.setImageResource(R.mipmap.ic_gallery_downloaded);
            } else {
                disableDownload();
            }
        } else {
            // With other filters, the icon shows the action a tap would take, matching
            // collectCurrent's inverted flag. If the manager then reports the item through message
            // 23, onItemChanged refreshes the icon.
            downloadCollectButton.setImageResource(currentItem.isCollected() ? R.mipmap.ic_gallery_cancel_collection :  R.mipmap.ic_gallery_collect);
        }
    }

    private void setPlayPauseIcon(boolean isPlaying) {
        deletePlayPauseButton.setImageResource(isPlaying ? R.mipmap.ic_gallery_pause_small : R.mipmap.ic_gallery_play_small);
    }

    private void setDuration(int duration)
    {
        // The seek bar counts in the same milliseconds as the end time, so seek positions pass
        // straight to MediaPlayer.seekTo.
        this.endTimeText.setText(formatTime(duration));
        seekBar.setMax(duration);
    }

    private boolean isPlaying() {
        return playing;
    }

    private void setPlaybackMode(boolean playing) {
        this.playing = playing;
        // The delete button doubles as pause while playing. The pager and the surface swap
        // visibility, and share and download are hidden, so page actions cannot run during
        // playback.
        deletePlayPauseButton.setImageResource(playing ? R.mipmap.ic_gallery_pause_small : R.mipmap.ic_gallery_delete);
        downloadCollectButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        shareButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(playing ? View.GONE : View.VISIBLE);
        seekBar.setVisibility(playing ? View.VISIBLE : View.GONE);
        playbackTimeInfo.setVisibility(playing ? View.VISIBLE : View.GONE);
        surfaceView.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setPlayPosition(int position)
    {
        startTimeText.setText(formatTime(position));
        seekBar.setProgress(position);
    }

    private boolean isControlsVisible()
    {
        return controlsVisible;
    }

    private void openEditor(){
        Intent intent = new Intent();
        // The editor class is chosen by whether the item matches filter 1 or 2.
        if (currentItem.matchesFilter(1)){
            intent.setClass(this, EditImageActivity.class);
        }else if (currentItem.matchesFilter(2)){
            intent.setClass(this, EditVideoActivity.class);
        }
        intent.putExtra("image_source_path",currentItem.getDirectory() + currentItem.getLocalFileName());
        Bundle bundle = new Bundle();
        // The video path is the local file if present, else the cached copy, and otherwise stays
        // an empty string.
        String videoPath = "";
        if (currentItem.isLocal()) {
             videoPath = currentItem.getDirectory() + currentItem.getLocalFileName();
        } else if (currentItem.hasCacheDescriptor()) {
            GalleryCacheFileDescriptor cache = ((GalleryFileDescriptor)currentItem).getCacheDescriptor();
            videoPath = cache.getDirectory() + cache.getLocalFileName();
        }
        bundle.putString("video_source_path",videoPath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onEditClicked(){
        // Items with a local or cached copy open the editor at once; others ask to download first
        // and queue DOWNLOADandEDIT, which onDeleteConfirmed turns into a download followed by
        // EDIT.
        if (currentItem.hasCacheDescriptor() || (currentItem.isLocal())) {
            openEditor();
        }else if(!currentItem.isLocal()){
           dialogHelper.showThreeButtons(R.string.gallery_msg_not_downloaded, R.string.gallery_btn_cancel, R.string.gallery_btn_download);
           addPendingAction(PendingAction.DOWNLOADandEDIT);
        }
    }

    /**
     * Manager callbacks only post messages; the work runs in handleMessage.
     */
    private GalleryManager.DroneConnectionListener refreshListener = visible -> postControlsVisible(visible);
    private GalleryManager.MediaFilesListener fileListListener = (filter, group, files) -> postFileList(filter, group, files);
    private GalleryManager.MediaFileChangedListener itemRemovedListener = item -> postItemRemoved(item);
    private GalleryManager.MediaFileDeletedListener itemStateListener = (item, canBeDownloaded) -> postItemState(item, canBeDownloaded);
    private GalleryManager.NoSpaceListener managerUpdateListener = () -> postReload();
    /**
     * Passed to downloadFiles on every request; progress and results go through messages 25 and
     * 26.
     */
    private GalleryManager.DownloadListener downloadListener = new GalleryManager.DownloadListener() {
        @Override
        public void onDownloadProgress(GalleryManager.DownloadProgress progress) {
            messageHandler.sendMessageObject(25, progress);
        }

        @Override
        public void onDownloadResult(int result) {
            messageHandler.sendMessageInt(26, result);
        }
    };
    private GalleryManager.EditorListener editListener = visible -> postEditButtonVisible(visible);

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking happens only when the thumb is released, not on every progress change, and
            // onSeekComplete then resumes playback.
            videoPlayer.seekTo(seekBar.getProgress());
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // x1 is where the finger went down and x2 is its latest horizontal position.
        private float x1, x2;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x1 = x2 = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    x2 = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float delta = x2 - x1;
                    // A release more than 100 px to the right of the start requests the previous
                    // page, and more than 100 px to the left the next. For example, down at 300
                    // and up at 450 gives a delta of 150, which posts 32 with direction 0.
                    if (delta > 100) {
                        messageHandler.sendMessageInt(32, 0);
                    } else if (delta < -100) {
                        messageHandler.sendMessageInt(32, 1);
                    }
                    break;
            }
            // Returning false leaves the event to the view, so surface clicks still reach onClick
            // and post 31.
            return false;
        }
    };

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_gallery_preview);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation goes through message 33 so the surface is resized in handleMessage.
        messageHandler.sendMessageInt(33, newConfig.orientation);
    }

    @Override
    protected void initViews() {
        activityLayout = (GalleryActivityLayout) findViewById(R.id.activity_gallery_preview);
        viewPager = (ViewPager) findViewById(R.id.ic_gallery_view_pager);
        backButton = (ImageButton) findViewById(R.id.ibtn_goback);
        photosNumText = (TextView) findViewById(R.id.txt_photos_num);
        photosNumText.setText("0");
        photosNumText.setVisibility(View.GONE);
        videosNumText = (TextView) findViewById(R.id.txt_videos_num);
        videosNumText.setText("0");
        videosNumText.setVisibility(View.GONE);
        TextView droneLabel = (TextView) findViewById(R.id.txt_drone_label);
        TextView localLabel = (TextView) findViewById(R.id.txt_local_label);
        positionText = (TextView) findViewById(R.id.txt_current_position);
        editorButton = (ImageButton) findViewById(R.id.ibtn_media_editor);


        droneLabel.setVisibility(View.GONE);
        localLabel.setVisibility(View.GONE);
        findViewById(R.id.ibtn_select).setVisibility(View.GONE);
        surfaceView = (SurfaceView) findViewById(R.id.ic_gallery_surface_view);
        deletePlayPauseButton = (ImageButton) findViewById(R.id.ibtn_delete_play_pause);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        shareButton = (ImageButton) findViewById(R.id.ibtn_share);
        deletePlayPauseButton.setImageResource(R.mipmap.ic_gallery_delete);
        shareButton.setImageResource(R.mipmap.ic_gallery_share);
        startTimeText = (TextView) findViewById(R.id.txt_start_time);
        endTimeText = (TextView) findViewById(R.id.txt_end_time);
        downloadCollectButton = (ImageButton) findViewById(R.id.ibtn_download_collect);
        downloadingMessage = getResources().getString(R.string.gallery_msg_downloading);
        downloadingStatusMessage = getResources().getString(R.string.gallery_msg_downloading_status);
        topBar = (LinearLayout) findViewById(R.id.gallery_top_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.gallery_bottom_bar);
        playbackTimeInfo = (LinearLayout) findViewById(R.id.playback_time_info);
        videoTypeText = (TextView) findViewById(R.id.txt_video_type);
        Bundle bundle = getIntent().getExtras();
        // Missing extras only log a warning; filter and group then stay 0 and currentItem stays
        // null.
        if (bundle != null) {
            activityLayout.setLandscapeWidth(bundle.getInt("landscapeWidth"));
            activityLayout.setLandscapeHeight(bundle.getInt("landscapeHeight"));
            activityLayout.setPortraitWidth(bundle.getInt("portraitWidth"));
            activityLayout.setPortraitHeight(bundle.getInt("portraitHeight"));
            filter = bundle.getInt("filter");
            group = bundle.getInt("group");
            currentItem = (GalleryItem)bundle.getParcelable("file");
        } else {
            Log.w("GalleryPreviewActivity", "No extra data in the intent!");
        }
        fileOperator = new GalleryProgressBox(this, messageHandler);
        dialogHelper = new AlertBoxController(this, messageHandler);
        shareHelper = new GalleryShareManager(this);
        pagerAdapter = new GalleryPagerAdapter(viewPager.getContext());
        videoPlayer = new VideoPlayer();
        Point point = new Point();
        // getRealSize, used from KITKAT on, includes system decorations, so the lengths cover the
        // whole display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindowManager().getDefaultDisplay().getRealSize(point);
        } else {
            getWindowManager().getDefaultDisplay().getSize(point);
        }
        orientation = getResources().getConfiguration().orientation;
        // landscapeLength takes the x size in landscape and the y size otherwise, so it always
        // holds the dimension along the landscape width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeLength = point.x;
            portraitLength = point.y;
        } else {
            landscapeLength = point.y;
            portraitLength = point.x;
        }

        messageHandler.sendMessage(20);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        deletePlayPauseButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        downloadCollectButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekListener);
        topBar.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        editorButton.setOnClickListener(this);
        surfaceView.setOnTouchListener(touchListener);
        activityLayout.setOnClickListener(this);
        // Measure results size the subsidiary panel through resizeSubsidiary.
        activityLayout.setOnMeasureListener((width, height) -> resizeSubsidiary(width, height));
    }

    @Override
    protected void initData() {
        ActivitySetup.apply(this);
    }

    @Override
    protected void setupToolbar() {
    }

    /**
     * Creates one page per item and loads its image with Glide.
     */
    private class GalleryPagerAdapter extends PagerAdapter {
        private RequestManager requestManager;

        GalleryPagerAdapter(@NonNull Context context) {
            // The Glide request manager is tied to the given context for every page the adapter
            // loads.
            requestManager = Glide.with(context);
        }

        @Override
        public int getCount() {
            synchronized (items) {
                return items.size();
            }
        }

        @Override
        public boolean isViewFromObject(@Nullable View v, @Nullable Object o) {
            return v == o;
        }



        @Override
        public int getItemPosition(@Nullable Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page,
            // which is how overlay, orientation and list changes reach pages already shown.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                @NonNull Object object) {
            View layout = (View) object;
            container.removeView(layout);
            // The Glide request is cleared when a page is destroyed, so a load still running does
            // not deliver into a view that has left the pager.
            requestManager.clear(layout);
        }

        private void onVideoClicked(View v) {
            messageHandler.sendMessage(27);
        }

        private void onOverlayClicked(View v) {
            messageHandler.sendMessage(28);
        }

        private void onPhotoClicked(View v) {
            messageHandler.sendMessage(27);
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View layout = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.gallery_preview_item, container, false);
            GalleryItem item;
            // The list can shrink between the pager's count and this call, so an out-of-range
            // position gives an empty page instead of an exception.
            try {
                synchronized (items) {
                    item = items.get(position);
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.w("GalleryPreviewActivity", "Position " + position + " out of bounds: " + getCount());
                container.addView(layout);
                return layout;
            }


            File file;

            ImageView imageView;
            // The image source is chosen in order: the local file, then the cached copy, then the
            // thumbnail. If there is no thumbnail yet, one is requested and the page is returned
            // without an image.
            if (item.isLocal()) {
                file = new File(item.getDirectory() + item.getLocalFileName());
            } else if (item.hasCacheDescriptor()) {
                GalleryCacheFileDescriptor cache = ((GalleryFileDescriptor)item).getCacheDescriptor();
                file = new File(cache.getDirectory() + cache.getLocalFileName());
            } else if (item.getThumbnailUri() == null) {
                // The thumbnail of the drone is not ready yet: request it and ignore the result.
                if (managerRef.get() != null) {
                    ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
                    items.add(item);
                    managerRef.get().downloadThumbnails(items);
                }
                return layout;
            } else {
                file = new File(item.getThumbnailUri().toString());
            }


            if (item.matchesFilter(2)) {
                imageView = (ImageView) layout.findViewById(R.id.img_video);
                imageView.setOnClickListener(v -> onVideoClicked(v));
                ImageView overlayButton = (ImageView) layout.findViewById(R.id.img_overlay);
                // The overlay shows a download icon when no local or cached copy exists, otherwise
                // a play icon. Either icon posts 28, and playVideo decides whether to play or ask
                // for a download.
                if (!item.isLocal() && !item.hasCacheDescriptor()) {
                    overlayButton.setImageResource(R.mipmap.ic_gallery_download_large);
                } else {
                    overlayButton.setImageResource(R.mipmap.ic_gallery_play);
                }
                overlayButton.setOnClickListener(v -> onOverlayClicked(v));
                overlayButton.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
            } else {
                imageView = (ImageView) layout.findViewById(R.id.img_photo);
                imageView.setOnClickListener(v -> onPhotoClicked(v));
            }
            imageView.setVisibility(View.VISIBLE);

            // The disk cache is skipped, so the image is read from the file on every load.
            // dontAnimate and fitCenter show the whole picture without a fade.
            RequestOptions options = new RequestOptions().error(R.mipmap.ic_gallery_placeholder)
                    .placeholder(R.mipmap.ic_gallery_transparent_placeholder).dontAnimate().fitCenter()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestManager.load(file)
                    .apply(options).into(imageView);
            container.addView(layout);
            return layout;
        }


    }

    /**
     * Plays videos on the surface view.
     */
    private class VideoPlayer implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
        private MediaPlayer mediaPlayer;
        /**
         * playState starts at 0 and moves 0→1 in play, 1→2 in togglePlayPause, 2→1 on resume and
         * to 3 in stopPlayback; loadVideo resets it to 0.
         */
        private int playState; // 0 - idle, 1-playing, 2-paused, 3-stopped
        private int duration;
        /**
         * Separate from the activity's handler: code 1 starts playback, 2 updates the position and
         * 3 ends playback and returns to the pager.
         */
        private GalleryHandler messageHandler = new GalleryHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    play();
                } else if (msg.what == 2) {
                    int position = mediaPlayer.getCurrentPosition();
                    setPlayPosition(position);
                    // The position is polled every 100 ms until less than 100 ms remain. For
                    // example, with a duration of 10000, polling stops once the position passes
                    // 9900.
                    if (duration - position > 100) {
                        sendDelayed(2, 100);
                    }
                } else if (msg.what == 3) {
                    stopPlayback();
                    // For remote items the filter-1 type label comes back, and posting 8 with true
                    // shows the controls again after playback.
                    if (currentItem.isRemote()) {
                        updateVideoType(true);
                    }
                    setPlaybackMode(false);
                    GalleryPreviewActivity.this.messageHandler.cancel(8);
                    GalleryPreviewActivity.this.messageHandler.sendMessageBool(8, true);
                }
            }
        };

        VideoPlayer()
        {
            surfaceView.setZOrderOnTop(false);
            surfaceView.getHolder().addCallback(this);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The display is attached again only when the surface size differs from the video
            // size.
            if (mediaPlayer.getVideoWidth() != width || mediaPlayer.getVideoHeight() != height) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            onPlaybackEnded();
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            Log.i("GalleryMediaPlayer", "onPrepared");
            // The duration is cached for the position poll, and starting playback goes through
            // message 1 instead of being called here.
            duration = player.getDuration();
            setDuration(duration);
            setPlayPosition(player.getCurrentPosition());
            messageHandler.sendMessage(1);
        }

        @Override
        public void onCompletion(MediaPlayer player)
        {
            Log.i("GalleryMediaPlayer", "onCompletion");
            messageHandler.sendMessage(3);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false marks info events as not handled.
            return false;
        }

        private void loadVideo(String uri)
        {
            // reset returns the MediaPlayer to its idle state, which setDataSource requires, and
            // the time display goes back to 0.
            mediaPlayer.reset();
            setDuration(0);
            setPlayPosition(0);
            playState = 0;

            if (uri == null) return;

            try {
                mediaPlayer.setDataSource(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the source cannot be set, playback ends through message 3; the later
                // prepareAsync then throws IllegalStateException, which prepare catches.
                onPlaybackEnded();
            }
        }

        private void prepare()
        {
            try {
                mediaPlayer.prepareAsync();
            } catch(IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        private void play() {
            // Playback starts only from idle or paused; a stopped player ignores play until
            // loadVideo resets it.
            if (playState == 2 || playState == 0) {
                playState = 1;
                setPlayPauseIcon(true);
                try {
                    mediaPlayer.start();
                } catch(IllegalStateException ex) {
                    ex.printStackTrace();
                }
                messageHandler.sendDelayed(2, 100);
            }
        }

        private void togglePlayPause() {
            if (playState == 1) {
                playState = 2;
                setPlayPauseIcon(false);
                try {
                    mediaPlayer.pause();
                } catch(IllegalStateException ex) {
                    ex.printStackTrace();
                }
                messageHandler.cancel(2);
            } else {
                play();
            }
        }

        private boolean isStopped() {
            return playState == 3;
        }

        private void onPlaybackEnded() {
            messageHandler.sendMessage(3);
        }

        /**
         * Stops playback.
         */
        private void stopPlayback() {
            // The check keeps a second stop from calling MediaPlayer.stop again once state 3 is
            // reached.
            if (playState != 3) {
                messageHandler.cancel(2);
                playState = 3;
                try {
                    mediaPlayer.stop();
                } catch(IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Stops, releases the player and drops the player's queued messages, so no poll runs
         * against a released MediaPlayer.
         */
        private void release() {
            stopPlayback();
            mediaPlayer.release();
            messageHandler.cancelAll();
        }

        private void seekTo(int position) {
            try {
                mediaPlayer.seekTo(position);
                // Seeking counts as user activity, so the 3-second auto-hide of the controls
                // starts over.
                GalleryPreviewActivity.this.messageHandler.cancel(8);
                GalleryPreviewActivity.this.messageHandler.sendDelayedBool(8, false, 3000);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer player)
        {
            // Playback resumes after every seek, including one made while paused.
            play();
        }

        private int getVideoWidth() {
            return mediaPlayer.getVideoWidth();
        }

        private int getVideoHeight() {
            return mediaPlayer.getVideoHeight();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            GalleryPreviewActivity.this.messageHandler.sendMessageObject(9, new GalleryHandler.IntPair(width, height));
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w("GalleryMediaPlayer", "onError(" + what + "," + extra + ").");
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion; playback is ended here instead.
            onPlaybackEnded();
            return true;
        }
    }




}
