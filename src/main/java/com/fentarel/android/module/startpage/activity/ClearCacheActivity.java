/*
 * Each clear button opens a confirmation dialog. On confirm, the photo cache is cleared in place
 * through CacheManager, and any other folder is deleted by DeleteCacheTask on a new thread. When
 * deletion ends, the task posts message 1 to CacheSizeHandler. The handler then starts
 * CacheSizeTask on another thread to re-measure five folders, and the result returns through
 * runOnUiThread to update the labels. The id of the last confirmed button is kept in
 * pendingClearId, and that id decides which labels change. Starting sizes are not measured here;
 * they come from the launching intent.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.CalculateCallback;
import com.fentarel.android.module.startpage.util.FileSizeUtil;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.util.CacheManager;
import com.fentarel.android.ob.view.MessageDialog;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Screen that lists the sizes of the FentarelPilot folders on external storage and clears one of them
 * after the user confirms. Deleting and re-measuring run on worker threads, and the results come
 * back through CacheSizeHandler.
 */
public class ClearCacheActivity extends UserCenterBaseActivity {

    /**
     * Each path sits under StoragePaths.externalStorageDir. cacheRootPath is the parent folder of
     * the other five.
     */
    private String cacheRootPath, videoCachePath, mediaCachePath, upgradePath, flightLogPath, collegeVideoPath;

    /**
     * Set when a worker clear starts and read only when the new sizes return. A second clear
     * confirmed before the first one finishes overwrites it, so the later id decides which labels
     * update.
     */
    private int pendingClearId;

    /**
     * Sizes from the launching intent. Indices 1 to 3 seed the firmware, flight log and college
     * video labels, and index 0 is written to the total label after a photo-cache clear.
     */
    private String[] cacheSizes;

    private TextView cacheSizeText, videoSizeText, photoSizeText, firmwareSizeText, flightLogSizeText, clearCollegeVideoButton;

    /**
     * Built in the constructor, so this Handler binds to the looper of the thread that creates the
     * activity, which is the main thread, and handleMessage runs there.
     */
    private CacheSizeHandler cacheHandler;

    private TextView collegeVideoSizeText;

    public ClearCacheActivity() {
        cacheRootPath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot";
        videoCachePath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "VideoCache";
        mediaCachePath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "Media";
        upgradePath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "Upgrade";
        flightLogPath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "FlightLog";
        cacheHandler = new CacheSizeHandler(this);
        collegeVideoPath = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "CollegeVideo";

    }

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_clear_cache);
    }

    @Override
    protected void initViews() {
        // findViews must run first, because the next two calls write into the text views it looks
        // up.
        findViews();
        readIntentSizes();
        loadPhoneCacheSize();
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        findView(R.id.tv_clear_all_bt).setOnClickListener(this);
        findView(R.id.tv_clear_video_bt).setOnClickListener(this);
        findView(R.id.tv_clear_photo_bt).setOnClickListener(this);
        findView(R.id.tv_clear_firmware_bt).setOnClickListener(this);
        findView(R.id.tv_clear_log_bt).setOnClickListener(this);
        // clearCollegeVideoButton is assigned in findViews, which the base runs (from initViews)
        // before bindListeners.
        clearCollegeVideoButton.setOnClickListener(this);
    }

    private void findViews() {
        ((TextView) findView(R.id.tv_activity_title)).setText(R.string.clear_cahe);
        cacheSizeText = (TextView) findView(R.id.tv_c_cache_size);
        videoSizeText = (TextView) findView(R.id.tv_c_video_size);
        photoSizeText = (TextView) findView(R.id.tv_c_photo_size);
        firmwareSizeText = (TextView) findView(R.id.tv_c_firmware_size);
        flightLogSizeText = (TextView) findView(R.id.tv_c_flight_size);
        collegeVideoSizeText = (TextView) findView(R.id.tv_college_video_size);
        clearCollegeVideoButton = (TextView) findView(R.id.tv_clear_college_video);
    }


    /**
     * Precondition: the intent must carry all_cache_size with at least four entries, because
     * indices 1 to 3 are read directly. The total label comes from the separate "all cache key"
     * string, not from the array.
     */
    private void readIntentSizes() {
        if (getIntent() != null) {
            String[] sizes = getIntent().getStringArrayExtra("all_cache_size");
            String key = getIntent().getStringExtra("all cache key");
            this.cacheSizes = sizes;
            cacheSizeText.setText(key);
            firmwareSizeText.setText(cacheSizes[1]);
            flightLogSizeText.setText(sizes[2]);
            collegeVideoSizeText.setText(sizes[3]);
        }
    }

    /**
     * Unlike the folder sizes, the photo cache size is measured here through CacheManager, on the
     * calling thread.
     */
    private void loadPhoneCacheSize() {
        String cacheSize = CacheManager.getInstance().getCacheSize(getApplicationContext());
        photoSizeText.setText(cacheSize);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_close_pc:
                finish();

                break;
            // Each clear case passes its own view id on. The confirm action and the later size
            // update use that id to tell which folder was cleared.
            case R.id.tv_clear_all_bt:
                showClearDialog(getResString(R.string.all_cache), cacheRootPath, v.getId());
                break;
            case R.id.tv_clear_firmware_bt:
                showClearDialog(getResString(R.string.text_firmware), upgradePath, v.getId());
                break;
            case R.id.tv_clear_log_bt:
                showClearDialog(getResString(R.string.settings_flying_date), flightLogPath, v.getId());
                break;
            case R.id.tv_clear_photo_bt:
                showClearDialog(getResString(R.string.text_photo_cache), mediaCachePath, v.getId());
                break;
            case R.id.tv_clear_video_bt:
                showClearDialog(getResString(R.string.settings_video_cache), videoCachePath, v.getId());
                break;
            case R.id.tv_clear_college_video:
                showClearDialog(getResString(R.string.flight_college_title_academy_video), collegeVideoPath, v.getId());
                break;
            default:

                break;
        }
    }

    private String getResString(int r) {
        return getResources().getString(r);
    }

    /**
     * type only fills the format placeholder in the note text. clearPath is not used for the photo
     * cache, which CacheManager clears itself.
     */
    private void showClearDialog(String type, String clearPath, final int id) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setBackgroundRes(R.drawable.shape_dialog_white_bg_rect);
        dialog.setTitle(R.string.clear_cahe);
        dialog.setMessage(String.format(getResources().getString(R.string.clear_cache_note), type));
        dialog.show();
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), v -> {
            dialog.dismiss();
        });
        dialog.setPositiveButton(getResources().getString(R.string.app_ok), v -> {
            // The photo cache is cleared on the UI thread, with no worker or handler message, so
            // its label is refreshed at once. The total label falls back to index 0 from the
            // intent because the root folder is not re-measured on this path.
            if (id == R.id.tv_clear_photo_bt) {
                //photo cache clear
                CacheManager.getInstance().clearCache(context);
                cacheSizeText.setText(cacheSizes[0]);
                photoSizeText.setText(CacheManager.getInstance().getCacheSize(context));
            } else if (id == R.id.tv_clear_all_bt) {
                startClearTask(clearPath, id);
                CacheManager.getInstance().clearCache(context);
            } else {
                startClearTask(clearPath, id);
            }
            dialog.dismiss();
        });
    }

    @Override
    protected void setupToolbar() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * The id is recorded before the thread starts, so it is already set when the finish message
     * arrives.
     */
    private void startClearTask(String targetPath, int id) {
        pendingClearId = id;
        ClearFinishListener finishListener = this::sendClearFinishMessage;
        DeleteCacheTask deleteTask = new DeleteCacheTask(finishListener, targetPath);
        new Thread(deleteTask).start();
    }

    /**
     * Called on the delete worker thread. Sending through the handler moves the next step onto the
     * handler's looper.
     */
    private void sendClearFinishMessage() {
        cacheHandler.sendEmptyMessage(1);
    }

    @SuppressLint("HandlerLeak")
    private class CacheSizeHandler extends Handler {
        private final WeakReference<ClearCacheActivity> activityWeakReference;

        CacheSizeHandler(ClearCacheActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages other than 1 are ignored, as is anything arriving after the activity
            // reference is cleared. Measuring reads the disk, so it runs on a further new thread
            // rather than on the looper.
            if (activityWeakReference.get() != null && msg.what == 1) { // calculate the size
                CalculateCallback calculateCallback = sizeArray -> showClearResult(sizeArray);
                CacheSizeTask sizeTask = new CacheSizeTask(calculateCallback);
                new Thread(sizeTask).start();
            }
        }

        /**
         * Called on the measuring worker thread. Only the label updates are posted with
         * runOnUiThread; the toast call is not.
         */
        private void showClearResult(String[] sizeArray) {
            showToast(R.string.cleared);
            runOnUiThread(() -> {
                updateSizeViews(sizeArray);
            });
        }

        // sizeArray holds root, video, firmware, flight log and college video sizes in that order
        private void updateSizeViews(String[] sizeArray) {
            // Example: after a flight log clear, pendingClearId is tv_clear_log_bt, so only the
            // total (index 0) and flight log (index 3) labels change. The video case updates only
            // the total, and ids with no case change nothing.
            switch (pendingClearId) {
                case R.id.tv_clear_firmware_bt:
                    cacheSizeText.setText(sizeArray[0]);
                    firmwareSizeText.setText(sizeArray[2]);
                    break;
                case R.id.tv_clear_log_bt:
                    cacheSizeText.setText(sizeArray[0]);
                    flightLogSizeText.setText(sizeArray[3]);
                    break;
                case R.id.tv_clear_video_bt:
                    cacheSizeText.setText(sizeArray[0]);
                    break;
                case R.id.tv_clear_college_video:
                    cacheSizeText.setText(sizeArray[0]);
                    collegeVideoSizeText.setText(sizeArray[4]);
                    break;
                case R.id.tv_clear_all_bt:
                    cacheSizeText.setText(sizeArray[0]);
                    photoSizeText.setText(CacheManager.getInstance().getCacheSize(context));
                    firmwareSizeText.setText(sizeArray[2]);
                    flightLogSizeText.setText(sizeArray[3]);
                    collegeVideoSizeText.setText(sizeArray[4]);
                    break;
            }
        }
    }

    class CacheSizeTask implements Runnable {

        CalculateCallback callback;

        private CacheSizeTask(CalculateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Every size starts as null. If one measurement throws, that size and every later one
            // stay null, but the five-entry array is still built and passed to the callback.
            String rootSize = null, videoSize = null, firmwareSize = null, flightLogSize = null, collegeVideoSize = null;
            try {
                rootSize = FileSizeUtil.getSizeText(new File(cacheRootPath));
                videoSize = FileSizeUtil.getSizeText(new File(videoCachePath));
                firmwareSize = FileSizeUtil.getSizeText(new File(upgradePath));
                flightLogSize = FileSizeUtil.getSizeText(new File(flightLogPath));
                collegeVideoSize = FileSizeUtil.getSizeText(new File(collegeVideoPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String[] sizeArray = new String[]{rootSize, videoSize, firmwareSize, flightLogSize, collegeVideoSize};
            if (callback != null) {
                callback.onCalculateFinished(sizeArray);
            }
        }
    }

    /**
     * Static, so the task holds no activity reference of its own. The link back is only the
     * listener, which here is a method reference to the activity.
     */
    static class DeleteCacheTask implements Runnable {

        private ClearFinishListener finishListener;

        private String targetPath;

        private DeleteCacheTask(ClearFinishListener listener, String targetPath) {
            this.finishListener = listener;
            this.targetPath = targetPath;
        }

        @Override
        public void run() {
            FileSizeUtil.clearDirectory(targetPath, false);
            if (finishListener != null) {
                finishListener.clearFinish();
            }
        }
    }

    /**
     * Lets the static delete task report completion without knowing the activity type.
     */
    private interface ClearFinishListener {
        void clearFinish();
    }

}
