/*
 * Shows a list of instructional videos fetched from a server for the current product and locale,
 * and keeps the list in step with files already downloaded. onCreate registers a local broadcast
 * receiver, builds the player controller and the download binder, and hands both to the list
 * adapter. It then chooses the request parameters and sends the request through HttpDispatch with
 * a message from the main-looper handler. The handler checks the HTTP status and the request's
 * result code. showManuals then matches each entry against files in the video directory on a
 * worker thread before giving the list to the adapter on the UI thread. Scrolling while a video
 * plays calls prepare on the controller, and onDestroy releases the player, the binder and the
 * receiver.
 */
package com.fentarel.android.ob.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.CollegeManualAdapter;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.entity.CollegeManualInfo;
import com.fentarel.android.ob.http.HttpDispatch;
import com.fentarel.android.ob.http.HttpErrorMessages;
import com.fentarel.android.ob.http.manual.CollegeManualRequest;
import com.fentarel.android.ob.player.CollegeVideoDownloader;
import com.fentarel.android.ob.player.DownloadProgressBinder;
import com.fentarel.android.ob.player.MJVideoPlayerController;
import com.fentarel.android.ob.player.MediaUtils;
import com.fentarel.android.ob.product.ProductManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class FlightCollegeActivity extends UserCenterBaseActivity {

    /**
     * 返回按钮
     */
    private ImageButton closeButton;

    /**
     * Set as the list's empty view, so it shows only while the adapter has no rows; its text also
     * carries the error and empty-result messages.
     */
    private TextView emptyView;

    /**
     * 视频列表
     */
    private ListView listView;

    /**
     * 视频适配器
     */
    private CollegeManualAdapter adapter;

    /**
     * 播放控制器
     */
    private MJVideoPlayerController playbackController;

    /**
     * 下载管理器
     */
    private DownloadProgressBinder resourceManager;

    /**
     * 广播接收器
     */
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Replaced on every requestManuals call. The handler reads the result code and the list from
     * this field, not from the message.
     */
    private CollegeManualRequest manualRequest;

    /**
     * Filled once by prepareRequestParams from the product id and the device locale.
     */
    private String productModel, mediaType, language;
    /**
     * 刷新列表状态的Handler
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Bundle.getInt returns 0 when the key is absent, and 0 is not HTTP_OK, so such a
            // message falls through to the error-message branch.
            int httpCode = data.getInt("httpCode");
            switch (msg.what) {

                // Only what == 0 is handled, which matches the message obtained in requestManuals.
                case 0:
                    if (httpCode == HttpURLConnection.HTTP_OK) {

                        // A 200 response still counts as a failure unless the request reports
                        // result code 10000.
                        if (manualRequest.getResultCode() ==10000)
                        {

                            List<CollegeManualInfo> manualInfos = manualRequest.getCollegeManuals();
                            showManuals(manualInfos);
                        }else{

                            emptyView.setText(R.string.is_error_cmd_execute_failure);

                        }
                    } else {
                        emptyView.setText(HttpErrorMessages.getErrorMessage(getApplicationContext(), httpCode));

                    }
                    break;
            }
        }
    };
    @Override
    protected void initParams() {
        setContentView(R.layout.activity_flight_college);
    }

    @Override
    protected void initViews() {
        closeButton = findView(R.id.bt_close);
        emptyView = findView(R.id.tv_empty_view);
        listView = findView(R.id.lv_academy_video);
        // While the adapter is empty the list hides itself and this view shows instead.
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setupToolbar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check inside makes a repeated call harmless; onDestroy undoes the registration.
        registerDownloadReceiver();
        playbackController = new MJVideoPlayerController(this);
        resourceManager = new DownloadProgressBinder(this);
        // The adapter starts with an empty list, so the empty view stays visible until showManuals
        // supplies rows. The adapter shares the same controller and binder that onBackPressed and
        // onDestroy use. listView must already have been assigned by initViews before this point.
        adapter = new CollegeManualAdapter(getApplicationContext(), new ArrayList<CollegeManualInfo>(), playbackController, resourceManager);
        listView.setAdapter(adapter);
        // Starts the single network request; nothing else in this class reloads the list.
        prepareRequestParams();


    }



    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        listView.setOnScrollListener(new ListScrollListener());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.bt_close:
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applySystemUiFlags();
    }

    /**
     * On API 23 and up this requests dark status-bar icons plus sticky immersive mode with the
     * navigation bar hidden. On 21 and 22 it sets the same flags without the light-status-bar
     * flag, which those levels lack. Below 21 nothing changes. Both branches set a transparent
     * status bar.
     */
    private void applySystemUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void requestManuals(String productModel, String mediaType, String language) {

        manualRequest = new CollegeManualRequest(productModel, mediaType, language);
        // The message's what is 0, which is the only case the handler acts on.
        HttpDispatch.send(getApplicationContext(), manualRequest, handler.obtainMessage(0));
    }


    @Override
    public void onBackPressed() {
        // When pauseIfPlaying reports that it paused playback, the press is consumed and the
        // activity stays open. A later press with nothing playing finishes the activity normally.
        if (playbackController.pauseIfPlaying()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 注册广播接收器
     */
    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fentarel.android.action.ACTION_MEDIA_HAS_COMPLETED");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
            // Clearing the field lets a later call to registerDownloadReceiver register again.
            downloadReceiver = null;
        }
    }

    /**
     * Tracks whether a touch scroll or fling is under way, and which rows were visible on the
     * previous callback.
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        private int firstVisible, lastVisible;

        private boolean scrolling;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    scrolling = false;
                    break;
                case SCROLL_STATE_FLING:
                    scrolling = true;
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    scrolling = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Callbacks outside a touch scroll or fling are ignored, and so is every callback
            // while no row is playing (index below 0).
            if (!scrolling) return;
            if (playbackController == null) {
                return;
            }
            if (playbackController.getPlayingIndex() < 0) {
                return;
            }
            // Compares the new visible window with the one saved on the previous callback. With
            // saved rows 3..7 and a new first row of 4, the first test fires. With saved rows 3..7
            // and a new first row of 2 with 5 visible, the new last row is 6, which is less than
            // 7, so the second test fires. Both tests lead to the same prepare call.
            if (firstVisible < firstVisibleItem) {// down
                playbackController.prepare();
            } else if (lastVisible > firstVisibleItem + visibleItemCount - 1) {// up
                playbackController.prepare();
            }
            // The window is saved after the comparison so that the next callback compares against
            // this one.
            firstVisible = firstVisibleItem;
            lastVisible = firstVisibleItem + visibleItemCount - 1;
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra("extra_download_id", -1);
            // Each matching broadcast redraws every row. The null check covers the gap between
            // registering the receiver and creating the adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showManuals(final List<CollegeManualInfo> manuals) {
        // For a null or empty list, only the empty-view text changes and the adapter keeps its
        // current rows.
        if (manuals != null && manuals.size() > 0) {
            // The file checks and duration reads run on a new thread, keeping storage access off
            // the UI thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // 检查是否已下载
                    for (CollegeManualInfo manual : manuals) {
                        String fileName = manual.getCollegeManualFileName();
                        File file = new File(CollegeVideoDownloader.VIDEO_DIR, fileName);
                        // Only entries whose file exists in the video directory get a local path,
                        // state 2 and a duration. Other entries keep the values the server data
                        // gave them.
                        if (file.exists()) {
                            manual.setCollegeManualNativePath(file.getAbsolutePath());
                            manual.setCollegeManualDownloadState(2);
                            long duration = MediaUtils.getVideoDuration(file.getAbsolutePath());
                            manual.setCollegeManualVideoDuration((int) duration);
                        }
                    }
                    // The adapter's data is swapped on the UI thread after every entry has been
                    // checked.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setManuals(manuals);
                        }
                    });
                }
            }.start();
        } else {
            emptyView.setText(R.string.app_empty);
        }
    }

    private void prepareRequestParams(){
        // Ids 0 and 1 map to one model string. Id 2 and any other id map to the other.
        switch (ProductManager.getInstance().getProductId()) {
            case 0:
            case 1:
                productModel = "mantisQ";
                break;
            case 2:
                productModel = "mantisG";
                break;
            default:
                productModel = "mantisG";
                break;
        }
        mediaType = "video";
        // Locale.getLanguage returns only the language part, so both zh_CN and zh_TW give "zh" and
        // request zh-cn. Every other language requests en-us.
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh"))
            language = "zh-cn";
        else
            language = "en-us";
        requestManuals(productModel, mediaType, language);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackController != null) {
            playbackController.releasePlayer();
        }
        if (resourceManager != null) {
            resourceManager.release();
        }
        unregisterDownloadReceiver();
    }


}
