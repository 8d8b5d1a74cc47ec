/*
 * Downloads the college videos through the system DownloadManager into a fixed folder in external
 * storage. It reports progress and completion back to the app. Call register first: it sets the
 * Handler and creates the id-to-info map that enqueueDownload fills. After that, a content
 * observer polls each tracked download and posts "what 0" progress messages to that Handler. A
 * broadcast receiver marks finished downloads with state 2 and announces them by local broadcast.
 * unregister tears all of this down, and cancels any downloads still marked state 1.
 */
package com.fentarel.android.ob.player;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;

import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.entity.CollegeManualInfo;

import java.io.File;

public class CollegeVideoDownloader {

    private Context context;
    /**
     * The single shared instance holds the application context, so it does not pin the Activity
     * that first requested it.
     */
    private static CollegeVideoDownloader instance;
    private static final Object lock = new Object();

    /**
     * The download provider's content URI. The observer watches it with descendants included, so a
     * change to any row triggers a progress scan.
     */
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    public static final String VIDEO_DIR = StoragePaths.externalStorageDir
            + File.separator + "FentarelPilot" + File.separator + "CollegeVideo";
    private DownloadManager downloadManager;
    /**
     * Maps each DownloadManager id to the entry it is fetching. It is null until register runs and
     * again after unregister.
     */
    private LongSparseArray<CollegeManualInfo> downloadingInfos;
    private CompletionReceiver completionReceiver;
    private Handler handler;
    private DownloadProgressObserver progressObserver;

    public static CollegeVideoDownloader getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new CollegeVideoDownloader(context.getApplicationContext());
            }
            return instance;
        }
    }

    private CollegeVideoDownloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Each file goes to VIDEO_DIR under the entry's file name, may use Wi-Fi or mobile data, and
     * is hidden from the notification shade and the Downloads app. Returns the new download id, or
     * 0 when this entry is already in the map and nothing is queued.
     */
    public long enqueueDownload(CollegeManualInfo manualInfo) {
        ensureVideoDir();
        if (!downloadingInfos.containsValue(manualInfo)) {
            final File videoFile = new File(VIDEO_DIR, manualInfo.getCollegeManualFileName());
            final Uri uri = Uri.parse(manualInfo.getCollegeManualDocUrl());
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(Uri.fromFile(videoFile));
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);

            // The id is stored under its entry so that the receiver and the observer can find the
            // entry from DownloadManager's id.
            long downloadId = downloadManager.enqueue(request);
            downloadingInfos.put(downloadId, manualInfo);
            return downloadId;
        }
        return 0;
    }

    private void ensureVideoDir() {
        File dir = new File(VIDEO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * True only when the query finds a row for the id and its status is STATUS_SUCCESSFUL. A
     * missing cursor or an empty result counts as not successful. The cursor is closed on every
     * path.
     */
    private boolean isDownloadSuccessful(long id) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }

    /**
     * Only entries still at state 1 are removed from DownloadManager. Entries already at state 2
     * keep their downloaded files.
     */
    private void cancelDownloads() {
        if (downloadingInfos == null) {
            return;
        }
        for (int i = 0; i < downloadingInfos.size(); i++) {
            CollegeManualInfo info = downloadingInfos.valueAt(i);
            if (info.getCollegeManualDownloadState() == 1) {
                downloadManager.remove(downloadingInfos.keyAt(i));
            }
        }
    }

    /**
     * Each call replaces the Handler and starts an empty map, so downloads tracked earlier are
     * forgotten. The receiver and the observer are registered only once until unregister. The
     * observer keeps the Handler it was given the first time.
     */
    public void register(Handler handler) {
        this.handler = handler;
        downloadingInfos = new LongSparseArray<>();
        if (completionReceiver == null) {
            completionReceiver = new CompletionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(completionReceiver, filter);
        }
        if (progressObserver == null) {
            progressObserver = new DownloadProgressObserver(this.handler);
            context.getContentResolver().registerContentObserver(DOWNLOADS_URI, true,
                    progressObserver);
        }
    }

    /**
     * The receivers are removed first, so no callback reads the map while it is torn down.
     * Downloads are cancelled while the map still exists. Then pending progress messages are
     * dropped and the map is discarded.
     */
    public void unregister() {
        if (completionReceiver != null) {
            context.unregisterReceiver(completionReceiver);
            completionReceiver = null;
        }
        if (progressObserver != null) {
            context.getContentResolver().unregisterContentObserver(progressObserver);
            progressObserver = null;
        }

        cancelDownloads();
        // 移除Handler的消息
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
        if (downloadingInfos != null) {
            downloadingInfos.clear();
            downloadingInfos = null;
        }
    }

    private class CompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra gives -1, which matches no key. The lookup then
            // returns null and nothing happens.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            CollegeManualInfo manualInfo = downloadingInfos.get(id);
            // If the download failed, the entry stays in the map with its state unchanged.
            if (manualInfo != null && isDownloadSuccessful(id)) {

                manualInfo.setCollegeManualDownloadState(2);

                // The same path that enqueueDownload used as the destination.
                String videoNativePath =
                        CollegeVideoDownloader.VIDEO_DIR + File.separator + manualInfo
                                .getCollegeManualFileName();
                manualInfo.setCollegeManualNativePath(videoNativePath);

                // 获取并设置播放时长
                manualInfo.setCollegeManualVideoDuration(MediaUtils.getVideoDuration(videoNativePath));

                // 通知提示
                LocalBroadcastManager.getInstance(CollegeVideoDownloader.this.context)
                        .sendBroadcast(
                                new Intent("com.fentarel.android.action.ACTION_MEDIA_HAS_COMPLETED"));
            }
        }
    }

    /**
     * onChange runs on the Looper of the Handler passed to register, which is the main looper when
     * DownloadProgressBinder registers it.
     */
    private class DownloadProgressObserver extends ContentObserver {

        public DownloadProgressObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every tracked download is queried on each change, not only the one whose row
            // changed.
            int infoSize = downloadingInfos.size();
            for (int i = 0; i < infoSize; i++) {
                long downloadId = downloadingInfos.keyAt(i);
                // 记录下载状态
                int[] bytesAndStatus = new int[]{-1, -1, 0};
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        // 已下载字节
                        bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // 总字节
                        bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // 下载状态
                        bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS));

                        // The progress is computed as a percentage. For example, 512 of 2048 bytes
                        // gives (512/2048f)*100 = 25. When the total is not above zero (size not
                        // yet known), the progress is 0.
                        int progress = bytesAndStatus[1] > 0
                                ? (int) ((bytesAndStatus[0] / (float) bytesAndStatus[1]) * 100) : 0;
                        Message msg = handler.obtainMessage(0);
                        // The progress message carries the id narrowed to int in arg1 and the
                        // percentage in arg2. ProgressHandler reads these two fields.
                        msg.arg1 = (int) downloadId;
                        msg.arg2 = progress;
                        msg.sendToTarget();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
    }
}
