/*
 * Singleton that uploads a firmware file to the drone and then waits for the upgrade outcome
 * reported by telemetry. Its UpgradeStateListener is registered with TelemetryDispatcher when the
 * instance is created and turns telemetry into UpgradeEvents on a bounded queue. startUpgrade
 * clears the flags and the queue, so it has to come before waitForResult. waitForResult polls the
 * queue until a finishing event arrives or no event has come for 100 s. uiHandler separately
 * handles replies to the version and OTA requests on the main looper.
 */
package com.fentarel.android.ob.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.fentarel.android.sdk.camera.set.BigPackageVersionRequest;
import com.fentarel.android.sdk.camera.set.OtaUpgradeRequest;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.camera.CameraManager;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

public class UpgradeManager {

    public UpgradeStateListener state = new UpgradeStateListener();
    public final int modeFull = 1;
    public final int modePartial = 2;

    public boolean updatingDrone = false;
    public boolean updatingAutopilot = false;
    public String bigVersion = null;
    public Integer autopilotVersion = null;
    BigPackageVersionRequest droneInfo;
    OtaUpgradeRequest autopilotInfo;

    /**
     * Holds at most 20 events; offer in postEvent drops new events while the queue is full instead
     * of blocking.
     */
    public ArrayBlockingQueue<UpgradeEvent> eventQueue = new ArrayBlockingQueue<>(20);

    /**
     * Message 0 carries the drone version reply and message 1 the autopilot reply. A 200 code
     * stores the result and a timeout marks the request as timed out; other codes are ignored.
     * droneInfo and autopilotInfo have to be assigned before these messages arrive.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int responseCode = msg.getData().getInt("resultCode");

            switch (msg.what) {
                case 0:
                    if (responseCode == 200) {
                        bigVersion = droneInfo.getFullVersion();
                        Log.d("FileUpload", "big version= " + bigVersion);
                    } else if (responseCode == CameraManager.ERROR_TIMEOUT) {
                        Log.e("FileUpload", "Timeout big");
                        droneInfo.timedOut = true;
                    }
                    break;
                case 1:
                    if (responseCode == 200) {
                        Log.d("FileUpload", "get success response");
                        autopilotVersion = autopilotInfo.getErrorCode();
                    } else if (responseCode == CameraManager.ERROR_TIMEOUT) {
                        Log.e("FileUpload", "Timeout out trigger OTA");
                        autopilotInfo.timedOut = true;
                    }
                    break;
                default:
                    Log.e("FileUpload", "Error camera");
                    break;
            }
        }
    };

    static private UpgradeManager instance = null;

    /**
     * Private, so the only instance comes from getInstance, and telemetry reaches this manager's
     * queue through the listener registered here.
     */
    private UpgradeManager() {
        TelemetryDispatcher.getInstance().addListener(state);
        updatingDrone = false;
        updatingAutopilot = false;
    }

    /**
     * Uploads sourceFile under a target name and returns 0 for success or a non-zero code. The
     * debug test name is applied first, but a MANTIS_C21 or MANTISG_C21 file ending in "fentarel"
     * overrides it with a fixed name, so "MANTIS_C21_v2.fentarel" is uploaded as
     * "MANTIS_C21.fentarel".
     */
    public int startUpgrade(File sourceFile, fentarel.android.ota.callback.SimpleResultCallback callback) {
        updatingDrone = false;
        updatingAutopilot = false;
        state.updateNeeded = false;
        eventQueue.clear();

        FileUploadConnection connection = FileUploadConnection.getInstance();
        String sFilePath = sourceFile.getAbsolutePath();
        String sourceName = sourceFile.getName();
        String newFileName = sourceName;
        if (fentarel.android.ota.util.FeatureFlags.debugMode && fentarel.android.ota.upgrade.UpgradeTask.testCounter > 0) {
            newFileName = "testDrone" + (fentarel.android.ota.upgrade.UpgradeTask.testCounter++);
        }
        if (sourceName.startsWith("MANTIS_C21") && sourceName.endsWith("fentarel")) {
            newFileName = "MANTIS_C21" + ".fentarel";
        } else if (sourceName.startsWith("MANTISG_C21") && sourceName.endsWith("fentarel")) {
            newFileName = "MANTISG_C21" + ".fentarel";
        }
        fentarel.utils.log.AppLog.log("OTA_DRONE file rename:" + newFileName);
        int nRet = 0;
        if (connection != null) {
            // Holding the manager's lock keeps two uploads from using the shared connection at the
            // same time; a failed initUpload is reported as 1 without uploading.
            synchronized (this) {
                if (connection.initUpload(sFilePath, sourceName, newFileName, callback)) {
                    nRet = connection.upload();
                    connection.close();
                } else {
                    nRet = 1;
                }
            }
        }

        if (nRet == 0) return 0; //success
        else if (nRet == 3 && state.updateNeeded) return 0; //it may succeed
        else return nRet;
    }

    static public synchronized UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    public void postEvent(UpgradeEvent e) {
        eventQueue.offer(e);
    }

    /**
     * Returns 0 when the autopilot stage finishes, 2 when unzipping fails, and 1 on a timeout
     * before any autopilot event. The 100 s limit is measured from the last received event, so it
     * only ends the wait after 100 s without any event. An empty queue is polled again every 200
     * ms.
     */
    public int waitForResult() {
        //Wait for specific type of event
        boolean bFinished = false;

        //To avoid infinite waiting (timeout ranges, try 100s)
        long lTimeout = 100 * 1000;
        long lEnd = System.currentTimeMillis();

        int nResult = 0;
        while (!bFinished) {
            UpgradeEvent event = eventQueue.poll();
            if (event != null) {
                lEnd = System.currentTimeMillis();
                // Unzip and step-five events mark the drone stage as running; an unzip event with
                // the unzipFailed value ends the wait with 2.
                if (event.type == state.stateUnzipped) {
                    updatingDrone = true;
                    if (event.value == state.unzipFailed) {
                        Log.e("OTA", "update unzip failed");
                        nResult = 2;
                        bFinished = true;
                    }
                    continue;
                }
                if (event.type == state.stateStepFive) {
                    updatingDrone = true;
                    continue;
                }
                if (event.type == state.stateProgress) continue;
                // Any start event marks the autopilot stage. Only one whose value is typeAutopilot
                // ends the wait; event types not handled above are ignored.
                if (event.type == state.stateStart) {
                    updatingAutopilot = true;
                    if (event.value == state.typeAutopilot) {
                        Log.e("OTA", "update autopilot finished");
                        nResult = 0;
                        bFinished = true;
                    }
                }
            } else {
                SystemClock.sleep(200);
                long lNow = System.currentTimeMillis();
                if ((lNow - lEnd) > lTimeout) {
                    // A timeout after the autopilot stage has begun still counts as success.
                    if (updatingAutopilot) nResult = 0;
                    else {
                        Log.e("OTA", "Timeout happened!");
                        nResult = 1;
                    }
                    bFinished = true;
                }
            }
        }

        return nResult;
    }
}
