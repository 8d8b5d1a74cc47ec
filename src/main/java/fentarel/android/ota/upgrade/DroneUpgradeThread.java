/*
 * Runs one drone firmware file through upload and then upgrade on its own thread, reporting each
 * phase to a DroneUpgradeListener that must be set before start because run calls it without a
 * null check. Upload progress comes from the upgrade service's upload callback. After a successful
 * upload the thread both queries the upgrade result and waits a fixed time. Whichever settles
 * first, under the lock on this thread object, decides between onFailure and onComplete.
 */
package fentarel.android.ota.upgrade;

import android.os.SystemClock;

import java.io.File;

import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.utils.log.AppLog;

public class DroneUpgradeThread extends Thread {
    private File file;
    /**
     * Static, so it is shared by every instance; when above zero, run first pauses five seconds
     * and a successful upload reruns run instead of starting the upgrade.
     */
    public static int retryCount = 0;
    /**
     * Set once the outcome is decided, so a query result arriving afterwards is ignored.
     */
    private boolean cancelled = false;
    private boolean uploaded = false;
    private DroneUpgradeListener listener;

    public DroneUpgradeThread(File file) {
        this.file = file;
    }

    public interface DroneUpgradeListener{
        void onUploadStart();
        void onUploadProgress(int progress);
        void onUpgradeStart();
        void onUpgradeProgress(int progress);
        void onComplete();
        void onFailure();
    }

    @Override
    public void run() {
        if(retryCount > 0) {
            SystemClock.sleep(5000);
        }
        AppLog.log("OTA_DRONE running begin");
        listener.onUploadStart();

        ServiceLocator.getInstance().getUpgradeService().uploadDroneFile(file, new SimpleResultCallback<Boolean>() {
            @Override
            public void onProgress(int progress) {
                listener.onUploadProgress(progress);
                AppLog.log("OTA_DRONE file upload progress:" + progress);
            }

            @Override
            public void onErrorCode(int progress) {
                // Values reported here are forwarded as upgrade progress, which the listener uses
                // in place of its simulated progress.
                listener.onUpgradeProgress(progress);
                AppLog.log("OTA_DRONE file upgrading progress:" + progress);
            }

            @Override
            public void onSuccess() {
                AppLog.log("OTA_DRONE upload success");
                if(retryCount > 0) {//run again while below the retry limit
                    if(retryCount < 501) {
                        // This recursion stays on the same thread: the whole upload repeats before
                        // this call returns, and only while retryCount is in 1..500.
                        DroneUpgradeThread.this.run();
                    }
                    return;
                }

                //start upgrading
                listener.onUpgradeStart();
                uploaded = true;
                ServiceLocator.getInstance().getUpgradeService().queryDroneUpgradeResult(new SimpleResultCallback<Integer>() {

                    @Override
                    public void onResult(Integer status) {
                        // Locks the thread object so this report and the timed completion below
                        // cannot both fire; clearing listener makes the later completion check
                        // skip onComplete.
                        synchronized (DroneUpgradeThread.this) {
                            if(cancelled || listener == null)
                                return;

                            listener.onFailure();
                            listener = null;
                        }
                    }

                });

                try {
                    // Blocks the upload callback's thread for maxRetries seconds, e.g. 30 gives
                    // 30000 ms; if no query result has cleared the listener by then, the upgrade
                    // counts as complete.
                    Thread.sleep(OtaConfig.maxRetries * 1000);
                    synchronized (DroneUpgradeThread.this) {
                        cancelled = true;
                        if(uploaded && listener != null) {
                            listener.onComplete();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the wait counts as a failed upgrade.
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure() {//upload fail
                cancelled = true;
                listener.onFailure();
            }
        });
    }

    public void setListener(DroneUpgradeListener listener) {
        this.listener = listener;
    }
}
