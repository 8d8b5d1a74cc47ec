/*
 * Draws the download control for each video row of the adapter, and keeps the progress views of
 * running downloads up to date. Each row is drawn from its entry's download state. At state 0 the
 * row shows a start icon; clicking it enqueues the download and switches the entry to state 1. At
 * state 1 the row shows the shared progress view for that download id. At state 2 it shows a
 * downloaded icon. A main-thread Handler, registered with the downloader at construction, receives
 * the progress messages and updates the matching progress view.
 */
package com.fentarel.android.ob.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.CollegeManualAdapter;
import com.fentarel.android.ob.entity.CollegeManualInfo;

public class DownloadProgressBinder {

    /**
     * Keyed by download id, so one progress view outlives row rebinds and keeps its progress when
     * a recycled row shows the entry again.
     */
    private LongSparseArray<MJDownloadProgressView> progressViews;
    private Context context;
    private ProgressHandler progressHandler;

    public DownloadProgressBinder(Context context) {
        this.context = context;
        progressViews = new LongSparseArray<>();
        progressHandler = new ProgressHandler(Looper.getMainLooper());
        // Registering here resets the downloader's tracked map, so a new binder starts with no
        // tracked downloads.
        CollegeVideoDownloader.getInstance(this.context).register(progressHandler);
    }

    public void bindDownloadState(final CollegeManualAdapter adapter, int position,
                                  final CollegeManualInfo info, final ViewGroup container,final View playView) {
        // The container is cleared on every bind, because recycled rows may still hold the view of
        // another state.
        container.removeAllViews();
        switch (info.getCollegeManualDownloadState()) {
            case 0:
                if(playView.getVisibility() == View.INVISIBLE){
                    playView.setVisibility(View.VISIBLE);
                }
                ImageView iv = new ImageView(container.getContext());
                iv.setImageResource(R.mipmap.ic_flight_college_start_download);
                container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // 点击添加下载任务
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click enqueues the download, stores a new progress view under the
                        // returned id, and moves the entry to state 1 with that id.
                        // notifyDataSetChanged then rebinds the row through case 1, which attaches
                        // the view.
                        long id = CollegeVideoDownloader.getInstance(context)
                                .enqueueDownload(info);
                        MJDownloadProgressView pv =
                                new MJDownloadProgressView(container.getContext());
                        progressViews.put(id, pv);
                        info.setCollegeManualDownloadState(1);
                        info.setCollegeManualDownloadID(id);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            case 1:
                if(playView.getVisibility() == View.VISIBLE){
                    playView.setVisibility(View.INVISIBLE);
                }
                // If no progress view is stored for this id, the container stays empty and the
                // play view stays hidden.
                MJDownloadProgressView pv = progressViews.get(info.getCollegeManualDownloadID());
                if (pv != null) {
                    // A view can have only one parent, so the shared progress view is first
                    // detached from the row that showed it last.
                    if (pv.getParent() instanceof ViewGroup) {
                        ((ViewGroup) pv.getParent()).removeView(pv);
                    }
                    container.addView(pv);
                }
                break;
            case 2:
                if(playView.getVisibility() == View.INVISIBLE){
                    playView.setVisibility(View.VISIBLE);
                }
                ImageView downloadedView = new ImageView(container.getContext());
                downloadedView.setImageResource(R.mipmap.ic_flight_college_has_download);
                container.addView(downloadedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
    }

    /**
     * Unregistering cancels downloads still at state 1. Progress messages handled after this point
     * find the map null and are ignored.
     */
    public void release() {
        CollegeVideoDownloader.getInstance(context).unregister();
        progressViews.clear();
        progressViews = null;
    }

    private class ProgressHandler extends Handler {
        ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The id sent in arg1 is widened back to long to look up the progress view.
                    long downloadID = msg.arg1;
                    int progress = msg.arg2;
                    if (progressViews != null) {
                        MJDownloadProgressView pv = progressViews.get(downloadID);
                        if (pv != null) {
                            pv.setProgress(progress);
                        }
                    }
                    break;
            }
        }
    }
}
