/*
 * Receives upgrade telemetry, queues each report on UpgradeManager as an UpgradeEvent, and flags
 * when the drone upgrade has visibly begun. The state constants are compared with an event's type,
 * and unzipFailed and the type constants with its value.
 */
package com.fentarel.android.ob.ota;

import com.fentarel.android.sdk.net.listener.TelemetryListener;

public class UpgradeStateListener extends TelemetryListener {
    public final int stateIdle = 0;
    public final int stateStart = 1;
    public final int stateProgress = 2;
    public final int stateStepThree = 3;
    public final int stateStepFour = 4;
    public final int stateStepFive = 5;
    public final int stateUnzipped = 6;
    public final int unzipFailed = 3;

    public final int typeDrone = 1;
    public final int typeAutopilot = 2;

    public boolean updateNeeded = false;

    @Override
    public void onTrimValues(int firmwareType, int percent, int errorCode) {
        UpgradeEvent ue = new UpgradeEvent(firmwareType, errorCode, percent);
        UpgradeManager instance = UpgradeManager.getInstance();
        instance.postEvent(ue);
        // Types 6, 5 and 1 set updateNeeded, which startUpgrade resets and then reads to accept
        // upload result 3 as success.
        if (ue.type == stateUnzipped || ue.type == stateStepFive || ue.type == typeDrone)
            updateNeeded = true;
    }
}
