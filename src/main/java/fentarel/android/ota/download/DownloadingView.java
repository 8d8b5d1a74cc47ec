/*
 * Fetches the drone and controller firmware files that an item marks as missing, reusing local
 * copies whose md5 matches. It reports them as an array ordered drone then rc. setItems has to be
 * called before startDownload, which scans the upgrade directory, decides what still needs
 * fetching and runs at most two DownloadThreads in a row, rc first when both are needed. Label and
 * progress changes are posted to the UI thread. A finished set goes to the callback's onResult and
 * any download failure to its onFailure.
 */
package fentarel.android.ota.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONException;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.R;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.util.Md5Util;

/**
 * 下载中View
 */
public class DownloadingView extends FrameLayout {
    private TextView downloadNameText;
    private ProgressBar progressBar;
    private SimpleResultCallback<UpdateInfo[]> downloadCallback;
    private UpdateInfo droneItem;
    private UpdateInfo rcItem;
    /**
     * Filled by scanLocalFiles with the verified local file for each item; cleared at the start of
     * each scan.
     */
    private File droneFile;
    private File rcFile;
    /**
     * True only once scanLocalFiles has found a file whose name and md5 match the item.
     */
    private boolean rcReady;
    private boolean droneReady;

    public DownloadingView(Context context) {
        this(context, null);
    }

    public DownloadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.downloading_view, this, true);
        bindViews();
        setupProgressBar();
    }

    /**
     * 初始化下载进度条
     */
    private void setupProgressBar() {
        // Progress values from the download listener are shown against a maximum of 100, starting
        // from empty.
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0);
    }

    private void bindViews() {
        downloadNameText = (TextView) findViewById(R.id.download_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void setItems(UpdateInfo droneItem, UpdateInfo rcItem) {
        this.droneItem = droneItem;
        this.rcItem = rcItem;
    }

    /**
     * 下载完成
     *
     * @param files 下载到的文件，按{drone, rc}顺序排列
     */
    private void onFilesDownloaded(File... files) {
        // Nothing is reported without a callback or with a null array. files[0] goes to droneItem
        // and files[1] to rcItem; a null item is skipped, but a null file is still stored.
        // Example: (null, rcFile) stores null on droneItem and rcFile on rcItem, then passes
        // {droneItem, rcItem}.
        if (this.downloadCallback != null && files != null) {
            UpdateInfo[] items = new UpdateInfo[]{droneItem, rcItem};
            if (files.length > 0 && items[0] != null) {
                items[0].setFile(files[0]);
            }
            if (files.length > 1 && items[1] != null) {
                items[1].setFile(files[1]);
            }
            this.downloadCallback.onResult(items);
        }
    }

    private void notifyDownloadFailed() {
        if (downloadCallback != null) {
            downloadCallback.onFailure();
        }
    }


    public void setDownloadCallback(SimpleResultCallback<UpdateInfo[]> callback) {
        this.downloadCallback = callback;
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        // Any earlier download is cancelled first, and the disk is rescanned so the ready flags
        // match the files present now.
        cancelDownloads();
        scanLocalFiles();
        UpdateInfo downloadDroneInfo = null;
        UpdateInfo downloadRCInfo = null;
        // A download info is non-null only when its item exists and its target is missing; a null
        // item leaves it null, so it counts as not needed.
        if (droneItem == null || droneItem.isTargetMissing()) {
            downloadDroneInfo = droneItem;
        }
        if (rcItem == null || rcItem.isTargetMissing()) {
            downloadRCInfo = rcItem;
        }
        // Finishes without downloading when every needed file already has a verified local copy:
        // both needed and both ready, only drone needed and ready, only rc needed and ready, or
        // neither needed. The scanned files, which may be null, are reported as they are.
        if ((droneReady && downloadDroneInfo != null && rcReady && downloadRCInfo != null) ||
                (droneReady && downloadDroneInfo != null && downloadRCInfo == null) ||
                (rcReady && downloadRCInfo != null && downloadDroneInfo == null) ||
                (downloadDroneInfo == null && downloadRCInfo == null)) {
            onFilesDownloaded(droneFile, rcFile);
            return;
        }
        // Reaching here means at least one needed file is not ready. If rc is not needed or is
        // already ready, the drone must be the missing one, so downloadDroneInfo is non-null.
        // Otherwise rc is fetched first.
        downloadNameText.setText((downloadRCInfo == null || rcReady) ? R.string.ota_download_down_drone : R.string.ota_download_down_rc);
        DownloadThread thread = new DownloadThread(getContext(), (downloadRCInfo == null || rcReady) ? downloadDroneInfo.getJson() : downloadRCInfo.getJson());
        // Copies that the anonymous listener can capture.
        UpdateInfo finalDownloadRCInfo = downloadRCInfo;
        UpdateInfo finalDownloadDroneInfo = downloadDroneInfo;
        thread.setListener(new DownloadThread.DownloadListener() {
            @Override
            public void onComplete(final File downloadFile) {
                // True only when both were needed and neither was local, so the file just fetched
                // is the rc one. The drone download is chained, and its result is reported with
                // this file in the rc slot.
                if (finalDownloadRCInfo != null && !rcReady && finalDownloadDroneInfo != null && !droneReady) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            downloadNameText.setText(R.string.ota_download_down_drone);
                            // The second download starts its bar from zero under the drone label.
                            progressBar.setProgress(0);
                        }
                    });
                    DownloadThread downloadDroneThread = new DownloadThread(getContext(), finalDownloadDroneInfo.getJson());
                    downloadDroneThread.setListener(new DownloadThread.DownloadListener() {
                        @Override
                        public void onComplete(File file) {
                            onFilesDownloaded(file, downloadFile);
                        }

                        @Override
                        public void onFailure() {
                            notifyDownloadFailed();
                        }

                        @Override
                        public void onProgress(int progress) {
                            updateProgress(progress);
                        }
                    });
                    downloadDroneThread.start();
                } else {
                    // Only one file was fetched here, so it is put in its own slot and the other
                    // gets its verified local file if needed, else null.
                    if (finalDownloadRCInfo == null || rcReady) {//rc已经下载好了，只下载了drone固件
                        onFilesDownloaded(downloadFile, finalDownloadRCInfo == null ? null : rcFile);
                    } else {//drone已经下载好了，只下载rc固件
                        // Reached only when rc was needed and not ready, so the drone is either
                        // not needed, giving null, or needed and already verified locally, giving
                        // droneFile.
                        onFilesDownloaded(finalDownloadDroneInfo == null ? null : droneFile, downloadFile);
                    }
                }
            }

            @Override
            public void onFailure() {
                notifyDownloadFailed();
            }

            @Override
            public void onProgress(int progress) {
                updateProgress(progress);
            }
        });
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal from the window, as when the container swaps back to a ready view, cancels
        // through cancelDownloads.
        cancelDownloads();
    }

    /**
     * 取消已启动的下载
     */
    private void cancelDownloads() {
        // Goes through DownloadThread's static cancelCurrent, so this view keeps no reference to
        // the threads it starts.
        DownloadThread.cancelCurrent();
    }

    private void updateProgress(final int progress) {
        // Progress arrives through the download listener; View.post moves the bar update onto the
        // UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    private void scanLocalFiles() {
        droneReady = false;
        rcReady = false;
        droneFile = null;
        rcFile = null;
        // The upgrade directory under OtaConfig.defaultDir is created if absent. A null listing
        // leaves both items without a local file.
        File file = new File(OtaConfig.defaultDir + "/FentarelPilot/Upgrade");
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] fileList = file.listFiles();
        if (fileList == null) {
            droneReady = false;
            rcReady = false;
            return;
        }
        try {
            // A file whose name contains "CONTROLLER" is an rc candidate, and any other file is a
            // drone candidate. A candidate is kept only if its name contains the item's target and
            // its md5 equals the item json's "md5"; otherwise it is deleted. Files are untouched
            // when the matching item is null or has no json, and if several match, the last one
            // listed wins.
            for (File localFile : file.listFiles()) {
                if (droneItem != null && droneItem.getJson() != null && !localFile.getName().contains("CONTROLLER")) {
                    if (localFile.getName().contains(droneItem.getTarget()) && Md5Util.checkMd5(localFile, droneItem.getJson().getString("md5"))) {
                        droneReady = true;
                        droneFile = localFile;
                        // Also stores the drone item's md5 in the static OTAView.cacheDir.
                        OTAView.cacheDir = droneItem.getJson().getString("md5");
                    } else {
                        localFile.delete();
                    }
                } else if (rcItem != null && rcItem.getJson() != null && localFile.getName().contains("CONTROLLER")) {
                    if (localFile.getName().contains(rcItem.getTarget()) && Md5Util.checkMd5(localFile, rcItem.getJson().getString("md5"))) {
                        rcReady = true;
                        rcFile = localFile;
                        // Also stores the rc item's md5 in the static OTAView.downloadDir.
                        OTAView.downloadDir = rcItem.getJson().getString("md5");
                    } else {
                        localFile.delete();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
