/*
 * Drives the actual upgrade. It sorts the given files into at most one drone job and one
 * remote-controller job, runs the drone job first and chains the controller job from the drone's
 * completion. Each job's listener events are mapped onto the status text, the progress bar and the
 * owner's result callback. Events arrive on worker threads, so text changes are posted to the UI
 * thread. Between the start of each device's upgrade and its result, background timer threads move
 * the bar from 0 to 100 over a configured number of seconds. FeatureSwitch.enabled is held false
 * from the first upload until a job ends.
 */
package fentarel.android.ota.upgrade;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.R;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.util.FeatureSwitch;
import fentarel.utils.log.AppLog;

public class UpgradingView extends FrameLayout {
    private ProgressBar progressBar;
    private TextView stateText;
    private ArrayList<File> upgradeFiles = new ArrayList<>(2);
    private RcUpgradeThread rcUpgrader = null;
    private DroneUpgradeThread droneUpgrader = null;
    private SimpleResultCallback resultCallback;
    /**
     * True from job creation through the upload phase only; onUpgradeStart clears it, so
     * isDroneUpgrading reports uploading rather than the whole upgrade.
     */
    private boolean droneUpgrading = false;
    private boolean rcUpgrading = false;
    /**
     * Volatile because the drone timer thread reads it while the UI thread clears it through
     * stopFakeTimer.
     */
    private volatile boolean fakeUpgrading;


    public UpgradingView(Context context) {
        this(context,null);
    }

    public UpgradingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public UpgradingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.upgrading_view, this, true);
        initViews();
    }

    private void initViews(){
        stateText = findViewById(R.id.state_text);
        progressBar = findViewById(R.id.progressBar);
    }

    public void setUpgradeFiles(ArrayList<File> upgradeFiles) {
        // Keeps the caller's list itself, not a copy, so removals on completion are also visible
        // to the container.
        this.upgradeFiles = upgradeFiles;
    }

    public void setUpgradeResultCallback(SimpleResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    boolean isDroneUpgrading() {
        return droneUpgrading;
    }

    boolean isRcUpgrading() {
        return rcUpgrading;
    }

    public void startUpgrade() {
        // With no files nothing starts, and the callback gets onFailure instead of onCancel.
        if(upgradeFiles == null || upgradeFiles.isEmpty()) {
            AppLog.log("OTA failed reason:Has no upgrade files");
            resultCallback.onFailure();
            return;
        }

        // Reset so that a second call does not reuse jobs from an earlier one; each kind ends with
        // at most one job, built from the last matching file in the list.
        rcUpgrader = null;
        droneUpgrader = null;
        AppLog.log("OTA dispatch upgrade files");
        for(final File file: upgradeFiles) {
            AppLog.log("OTA file:" + file.getName());

            // Matching is case-insensitive: a name such as fw_controller.bin goes to the
            // controller job, and any other name goes to the drone job.
            if(file.getName().toUpperCase().contains("CONTROLLER")) { //RC upgrade file
                AppLog.log("OTA RC md5:" + OTAView.downloadDir);
                // Files whose directory is not set are skipped silently, with no failure reported.
                if(OTAView.downloadDir == null) {
                    continue;
                }
                rcUpgrading = true;
                rcUpgrader = new RcUpgradeThread(file);
                rcUpgrader.setListener(new RcUpgradeThread.RcUpgradeListener() {
                    @Override
                    public void onUploadStart() {
                        rcUpgrading = true;
                        FeatureSwitch.enabled = false;

                        stateText.post(new Runnable() {
                            @Override
                            public void run() {
                                stateText.setText(R.string.ota_upgrade_uploading_rc);
                                progressBar.setProgress(0);
                            }
                        });
                    }

                    @Override
                    public void onUploadProgress(final int progress) {
                        UpgradingView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onUpgradeStart() {
                        rcUpgrading = false;
                        // Started here rather than at upload, so the simulated bar covers only the
                        // upgrade wait in RcUpgradeThread.
                        startRcFakeTimer();
                        stateText.post(new Runnable() {
                            @Override
                            public void run() {
                                stateText.setText(R.string.ota_upgrade_upgrading_rc);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        rcUpgrading = false;
                        FeatureSwitch.enabled = true;

                        // Removing the file from the shared list marks it done for the container
                        // as well.
                        upgradeFiles.remove(file);
                        resultCallback.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        rcUpgrading = false;
                        FeatureSwitch.enabled = true;

                        resultCallback.onFailure();
                    }

                });
            } else {
                AppLog.log("OTA Drone md5:" + OTAView.cacheDir);
                if(OTAView.cacheDir == null) {
                    continue;
                }
                droneUpgrading = true;
                droneUpgrader = new DroneUpgradeThread(file);
                droneUpgrader.setListener(new DroneUpgradeThread.DroneUpgradeListener() {
                    @Override
                    public void onUploadStart() {
                        droneUpgrading = true;
                        FeatureSwitch.enabled = false;
                        stateText.post(new Runnable() {
                            @Override
                            public void run() {
                                stateText.setText(R.string.ota_upgrade_uploading_drone);
                                progressBar.setProgress(0);
                            }
                        });

                    }

                    @Override
                    public void onUploadProgress(final int progress) {
                        UpgradingView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onUpgradeStart() {
                        droneUpgrading = false;
                        startDroneFakeTimer();
                        stateText.post(new Runnable() {
                            @Override
                            public void run() {
                                stateText.setText(R.string.ota_upgrade_upgrading_drone);
                            }
                        });
                    }

                    @Override
                    public void onUpgradeProgress(final int progress) {
                        // Posted so that stopping the drone timer and setting the real progress
                        // happen together on the UI thread; from here on the bar follows reported
                        // values.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                stopFakeTimer();
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        upgradeFiles.remove(file);
                        if(rcUpgrader != null) {//has rc upgrade files
                            stateText.post(new Runnable() {
                                @Override
                                public void run() {
                                    stateText.setText(R.string.ota_upgrade_drone_success);
                                }
                            });

                            // Pauses the drone thread for one second so the drone success text is
                            // visible before the controller upload replaces it; the timer is then
                            // stopped and the chained controller job starts. FeatureSwitch stays
                            // disabled until that job ends.
                            SystemClock.sleep(1000);
                            stopFakeTimer();
                            rcUpgrader.start();
                            AppLog.log("OTA Drone upgrade success ,start RC Thread");
                        } else {
                            // Only the drone job exists in this branch, so this completion ends
                            // the whole upgrade.
                            droneUpgrading = false;
                            FeatureSwitch.enabled = true;

                            resultCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        droneUpgrading = false;
                        FeatureSwitch.enabled = true;

                        resultCallback.onFailure();
                    }

                });
            }
        }

        // The drone job goes first because its onComplete is what starts the controller thread; a
        // controller job on its own starts directly.
        if(droneUpgrader != null) {//drone first, the rc thread is started when the drone completes
            droneUpgrader.start();
            AppLog.log("OTA Drone Thread start");
        } else if(rcUpgrader != null) {
            rcUpgrader.start();
            AppLog.log("OTA RC Thread start");
        }
        // Reported right after dispatch, even when every file was skipped and no thread started;
        // if a job runs, its onSuccess or onFailure arrives later from a worker thread.
        resultCallback.onCancel();
    }

    private void startRcFakeTimer() {
        progressBar.setProgress(0);
        new Thread() { // timer for upgrading rc
            int progress = 0;

            @Override
            public void run() {
                // Runs pollIntervalSec + 1 ticks, one second apart; with 120, p = 100 * progress /
                // 120 truncates to 0, 0, 1, and so on up to 100 (tick 60 gives 50). It does not
                // check fakeUpgrading, so it always runs to the end, and pollIntervalSec must be
                // positive because it is the divisor.
                while(progress <= OtaConfig.pollIntervalSec) {
                    final int p = 100 * progress / OtaConfig.pollIntervalSec;

                    if (progressBar != null) {
                        progressBar.setProgress(p);
                    }

                    progress++;
                    SystemClock.sleep(1000);
                }
            }
        }.start();
    }

    private void startDroneFakeTimer() {
        progressBar.setProgress(0);
        fakeUpgrading = true;
        new Thread() { // timer for upgrading drone
            int progress = 0;

            @Override
            public void run() {
                // Stops after maxRetries + 1 ticks, or within a second of stopFakeTimer clearing
                // the flag; with 60, tick 30 sets 50.
                while(progress <= OtaConfig.maxRetries && fakeUpgrading) {
                    final int p = 100 * progress / OtaConfig.maxRetries;
                    if (progressBar != null) {
                        progressBar.setProgress(p);
                    }

                    progress++;
                    SystemClock.sleep(1000);
                }
            }
        }.start();
    }

    private void stopFakeTimer() {
        // Clearing the flag does not wait for the timer thread; its loop sees the change at its
        // next check, after at most one second of sleep.
        if(fakeUpgrading) {
            fakeUpgrading = false;
        }
    }
}
