/*
 * Implements the OTA service steps for the drone. It relays connection changes, probes the link
 * and reads the full version by sending a version request, and maps the resolved product id to a
 * model. It also checks battery and free storage before letting a download start. The file upload
 * and the wait for the final result each run on a new thread through the shared UpgradeManager, so
 * their callbacks arrive off the caller's thread. Failures are also posted to TipsList as text
 * from OtaTips codes.
 */
package com.fentarel.android.ob.ota;

import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.status.BatteryStatus;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.MavCommandSender;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.BigPackageVersionRequest;
import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.callback.OtaService;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.util.ModelConfig;
import fentarel.utils.log.AppLog;

import java.io.File;

public class OtaUpgradeController implements OtaService {

    private String droneSn;
    private UpgradeManager upgrader;
    /**
     * Counts changelog retries. It is only set to zero in the constructor, so the five retries are
     * shared by every fetchChangelog call on one instance.
     */
    private int retryCount;
    private final int MAX_RETRY_COUNT = 5;
    /**
     * Static, so it is shared across all controller instances.
     */
    static DeviceConnectMonitor.ConnectionListener connectionListener;

    public OtaUpgradeController() {
        upgrader = UpgradeManager.getInstance();
        retryCount = 0;
    }

    @Override
    public void checkUpgrade(ResultCallback<Boolean> callback) {
        // Each call removes the listener of the call before, made by this or an earlier
        // controller, and keeps only the latest in connectionListener. The callback fires on every
        // connection change, not just once.
        DeviceConnectMonitor.getInstance().removeSecondaryListener(connectionListener);
        DeviceConnectMonitor.getInstance().addSecondaryListener(connectionListener = new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                callback.onResult(isConnected);
            }
        });
    }

    @Override
    public void checkNetwork(ResultCallback<Boolean> callback) {
        // Reports true when the version request returns a result and false when onComplete is
        // reached.
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                callback.onResult(true);
            }

            @Override
            public void onComplete() {
                callback.onResult(false);
            }
        }, new BigPackageVersionRequest());
    }

    @Override
    public void fetchVersion(ResultCallback<String> callback) {
        String model = "";
        // Only product ids 1, 2 and 5 set ModelConfig and a model name.
        switch (ProductManager.getInstance().getResolvedProductId()) {
            case 1:
                ModelConfig.setModel(OtaConfig.AircraftModel.V18S);
                model = "MantisQ";
                break;
            case 2:
                ModelConfig.setModel(OtaConfig.AircraftModel.V18S02);
                model = "MantisG";
                break;
            case 5:
                ModelConfig.setModel(OtaConfig.AircraftModel.TYPHOONH3);
                model = "TyphoonH3";
                break;
            // Any other id leaves ModelConfig unchanged and passes an empty string to the
            // callback.
            default:
                break;
        }
        callback.onResult(model);
    }

    @Override
    public void fetchChangelog(ResultCallback<String> callback) {
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback<BigPackageVersionRequest>() {
            @Override
            public void onSuccess(BigPackageVersionRequest result) {
                // Stores the full version in droneSn and passes the same string to the callback.
                callback.onResult(droneSn = result.getFullVersion());
            }

            @Override
            public void onComplete() {
                // The next request is sent before the counter is raised. On the sixth onComplete,
                // when the count has reached 5, an empty string is returned instead of retrying.
                if (retryCount < MAX_RETRY_COUNT) {
                    fetchChangelog(callback);
                    retryCount++;
                } else {
                    callback.onResult("");
                }
            }
        }, new BigPackageVersionRequest());
    }

    @Override
    public void verifyFile(final File file, final SimpleResultCallback<Boolean> callback) {
        // startUpgrade is run on a new thread, and progress and error codes are forwarded as they
        // come.
        new Thread() {
            @Override
            public void run() {
                AppLog.log("OTA_DRONE Upload file start");
                int result = upgrader.startUpgrade(file, new SimpleResultCallback() {
                    @Override
                    public void onProgress(int percent) {
                        callback.onProgress(percent);
                    }


                    @Override
                    public void onErrorCode(int errorCode) {
                        callback.onErrorCode(errorCode);
                    }
                });
                // A result of 6 also posts the tip text for code 3. A result of 0 is success, and
                // any other value fails without a tip.
                if (result == 6) {
                    AppLog.log("OTA_DRONE Upload file error:ERROR_SYS_ERROR");
                    callback.onFailure();
                    TipsList.postInfo(OtaTips.getTipText(3));
                } else if (result == 0) {
                    AppLog.log("OTA_DRONE Upload file UPLOAD_SUCCESS");
                    callback.onSuccess();
                } else {
                    AppLog.log("OTA_DRONE Upload file UPLOAD_failed:" + result);
                    callback.onFailure();
                }
            }
        }.start();
    }

    @Override
    public void startDownload(ResultCallback<Boolean> callback) {
        // Without a secondary connection the battery and storage checks are skipped and the
        // download is allowed.
        if (DeviceConnectMonitor.getInstance().getSecondaryConnected()) {
            // below 50 the battery-low tip is shown and the upgrade is refused
            if (BatteryStatus.percent < 50) {
                TipsList.postInfo(OtaTips.getTipText(4));
                callback.onResult(false);
            } else if (!hasEnoughSpace()) {
                // With multiple storages the free-space tip is always posted. With a single
                // storage the no-storage tip is posted when the camera reports storage
                // unavailable.
                if (StorageManager.getInstance().isMultiStorage()) {
                    TipsList.postInfo(OtaTips.getTipText(5));
                } else {
                    if (!CameraManager.getInstance().isStorageAvailable()) {
                        TipsList.postInfo(OtaTips.getTipText(6));
                    } else {
                        TipsList.postInfo(OtaTips.getTipText(5));
                    }
                }
                callback.onResult(false);
            } else {
                callback.onResult(true);
            }
        } else {
            callback.onResult(true);
        }

    }

    private static final int SPACE_THRESHOLD = 200;

    /**
     * Space counts as enough when any present storage is above SPACE_THRESHOLD. With multiple
     * storages and both infos null, the result is false.
     */
    private boolean hasEnoughSpace() {
        StorageManager storageManager = StorageManager.getInstance();
        boolean hasEnoughMemory = false;
        if (storageManager.isMultiStorage()) {
            StorageManager.StorageInfo sdCardInfo = storageManager.getSdCardStorage();
            StorageManager.StorageInfo internalStorage = storageManager.getInternalStorage();
            if (sdCardInfo != null) {
                hasEnoughMemory = sdCardInfo.getAvailableCapability() > SPACE_THRESHOLD;
            }

            if (internalStorage != null) {
                hasEnoughMemory = internalStorage.getAvailableCapability() > SPACE_THRESHOLD || hasEnoughMemory;
            }
        } else {
            // A free capacity of 1 gives 1024, which is above 200 and passes, while 0 fails.
            hasEnoughMemory = CameraManager.getInstance().getFreeCapacity() * 1024 > SPACE_THRESHOLD;
        }

        return hasEnoughMemory;
    }

    @Override
    public void queryProgress(final ResultCallback<Integer> callback) {
        // Wraps the caller's callback so that each forwarded result also posts its OtaTips text.
        final SimpleResultCallback<Integer> integerCallback = new SimpleResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                callback.onResult(result);
                TipsList.postInfo(OtaTips.getTipText(result));
            }
        };

        new Thread() {
            @Override
            public void run() {
                // waitForResult is called on a new thread so that the caller is not held while it
                // waits.
                int result = upgrader.waitForResult();
                // A result of 0 is not forwarded, so on that result the caller's callback is never
                // called.
                if (result != 0) {
                    integerCallback.onResult(result);
                }
            }
        }.start();
    }
}
