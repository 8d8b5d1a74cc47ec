/*
 * Runs one remote-controller firmware file through upload and then a timed upgrade on its own
 * thread. After the upgrade service reports a successful upload, it sends the start command and
 * waits pollIntervalSec seconds. Completion is reported only if the command has not failed in the
 * meantime, so no progress is read back from the device. The listener must be set before start,
 * because each callback calls it without a null check.
 */
package fentarel.android.ota.upgrade;

import java.io.File;

import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.utils.log.AppLog;

public class RcUpgradeThread extends Thread {
    private File file;
    private RcUpgradeListener listener;
    /**
     * Cleared only when the start command fails, which suppresses onComplete after the wait.
     */
    private boolean fakeUpgradeRunning = true;

    public RcUpgradeThread(File file) {
        this.file = file;
    }

    public interface RcUpgradeListener{
        void onUploadStart();
        void onUploadProgress(int progress);
        void onUpgradeStart();
        void onComplete();
        void onFailure();
    }

    @Override
    public void run() {
        AppLog.log("OTA_RC running begin");
        listener.onUploadStart();

        ServiceLocator.getInstance().getUpgradeService().uploadRcFile(file, new SimpleResultCallback<Boolean>() {
            @Override
            public void onProgress(int progress) {
                listener.onUploadProgress(progress);
                AppLog.log("OTA_RC file upload progress:"+progress);
            }

            @Override
            public void onSuccess() {
                // The %d placeholder is filled with pollIntervalSec, the same value that sets the
                // wait below.
                AppLog.log("OTA_RC file upload success ,send start command to RC and start fake upgrading ,about %d seconds", OtaConfig.pollIntervalSec);
                listener.onUpgradeStart();
                //start upgrading
                ServiceLocator.getInstance().getUpgradeService().sendRcUpgradeCommand(new SimpleResultCallback<Boolean>() {

                    //failed to send start upgrading command
                    @Override
                    public void onFailure() {
                        fakeUpgradeRunning = false;
                        listener.onFailure();
                    }

                });
                //fake upgrade timer
                try {
                    // Blocks the upload callback's thread; with pollIntervalSec at 120 this waits
                    // 120000 ms before checking the flag.
                    Thread.sleep(OtaConfig.pollIntervalSec * 1000);
                    if(fakeUpgradeRunning) {
                        AppLog.log("OTA_RC fake upgrade Success");
                        listener.onComplete();
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the wait counts as a failed upgrade.
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure() {//upload fail
                listener.onFailure();
            }

        });
    }

    public void setListener(RcUpgradeListener listener) {
        this.listener = listener;
    }
}
