/*
 * Hosts the update info panel and swaps a second panel between a ready view and a downloading
 * view, fading each swap in. setUpdateInfo has to run before the download button is pressed,
 * because it stores the drone and rc items that the downloading view is given. A press builds a
 * DownloadingView, swaps it in and starts it. A download failure rebuilds a fresh ready view,
 * while a finished result goes to the callback from setDownloadOKCallback, if one is set.
 */
package fentarel.android.ota.download;

import android.content.Context;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;

import fentarel.android.ota.R;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.SimpleResultCallback;

/**
 * 下载显示容器View，显示准备信息和下载进度等
 */

public class DownloadContainerView extends FrameLayout {
    /**
     * Looked up in the inflated layout by bindViews; setUpdateInfo dereferences it, so the layout
     * must contain the upgrade_info_view id.
     */
    private UpdateInfoView updateInfoView;
    private ResultCallback okCallback;
    private UpdateInfo droneItem;
    private UpdateInfo rcItem;
    /**
     * A single fade-in set, reused by every panel swap in showReadyView and its download callback.
     */
    TransitionSet transitions = new TransitionSet();

    public DownloadContainerView(Context context) {
        this(context, null);
    }

    public DownloadContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the layout's content becomes this view's children before any
        // panel is added.
        LayoutInflater.from(context).inflate(R.layout.download_container_view, this, true);
        bindViews();
        addFadeTransition();
        // Runs last, because it starts a delayed transition with the set that addFadeTransition
        // has just filled.
        showReadyView();
    }

    /**
     * 添加淡入转场动画
     */
    private void addFadeTransition() {
        this.transitions.addTransition(new Fade(Fade.IN));
    }

    /**
     * 显示下载准备View
     */
    private void showReadyView() {
        final ReadyDownloadView readyDownloadView = new ReadyDownloadView(getContext());
        readyDownloadView.setStartDownloadCallback(new SimpleResultCallback() {
            @Override
            public void onSuccess() {
                // A new downloading view per press, given droneItem and rcItem as they are at
                // press time.
                DownloadingView downloadingView = new DownloadingView(getContext());
                downloadingView.setItems(droneItem, rcItem);
                downloadingView.setDownloadCallback(new SimpleResultCallback<UpdateInfo[]>() {
                    @Override
                    public void onResult(UpdateInfo[] result) {
                        setDownloadedFiles(result);
                    }

                    public void setDownloadedFiles(UpdateInfo[] files) {
                        if (okCallback != null) {
                            okCallback.onFilesReady(files);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // View.post runs showReadyView on the UI thread whichever thread reported
                        // the failure, so the user gets a new ready view and can press again.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showReadyView();
                            }
                        });
                    }
                });
                TransitionManager.beginDelayedTransition(DownloadContainerView.this, transitions);
                // Removes whatever sits at child index 1 (the ready panel that was pressed) before
                // the downloading view is appended.
                removeView(getChildAt(1));
                addView(downloadingView);
                // Started only after the swap, so a download that resolves at once from verified
                // local files still reports through the callback set above.
                downloadingView.startDownload();
            }
        });
        TransitionManager.beginDelayedTransition(DownloadContainerView.this, transitions);
        // On the first call from the constructor no panel has been added yet, so index 1 may hold
        // nothing to remove.
        removeView(getChildAt(1));
        addView(readyDownloadView);
    }

    /**
     * 设置下载OK后的回调
     */
    public void setDownloadOKCallback(ResultCallback okCallback) {
        this.okCallback = okCallback;
    }

    private void bindViews() {
        updateInfoView = (UpdateInfoView) findViewById(R.id.upgrade_info_view);
    }

    /**
     * rc and drone must both be non-null. The title comes from the rc version while a controller is
     * plugged in, else from the drone's (a list without controller firmware). Only forced items
     * are shown, so the list may be empty. Both items are kept for the download whether forced or
     * not.
     */
    public void setUpdateInfo(UpdateInfo rc, UpdateInfo drone, JSONArray infoTxt) {
        // Example: rc not forced and drone forced gives the drone version as the title and a list
        // of just the drone; if neither is forced, the title is the drone version and the list is
        // empty.
        String title = (rc.isForced() ? rc : drone).getVersion();
        ArrayList<UpdateInfo> items = new ArrayList<>(2);
        if (rc.isForced()) {
            items.add(rc);
        }
        if (drone.isForced()) {
            items.add(drone);
        }
        this.droneItem = drone;
        this.rcItem = rc;
        updateInfoView.bindUpdateInfo(title, infoTxt, items.toArray(new UpdateInfo[items.size()]));
    }
}
