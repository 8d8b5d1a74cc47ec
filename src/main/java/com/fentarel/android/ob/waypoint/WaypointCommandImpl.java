/*
 * Implements the map module's waypoint command interface by sending frame commands through the
 * shared sender and turning each outcome into a boolean callback. Uploads walk the waypoint list
 * and then the POI list one frame at a time, using two index fields as a cursor that
 * enterWaypointMode resets to -1 and each success advances. Start and upload retry using counters
 * that persist between calls on the same instance.
 */
package com.fentarel.android.ob.waypoint;

import android.support.annotation.NonNull;

import com.fentarel.android.ob.product.DroneTipManager;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.MavCommandSender;
import com.fentarel.android.ob.view.TipsList;

import java.util.List;

import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.Waypoint;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

final class WaypointCommandImpl implements IWaypointCommand {
    /**
     * Upload cursor, where -1 means that list has not been started.
     */
    int waypointIndex ;
    int poiIndex ;
    /**
     * Retry counters, reset to 0 on success or when a retry sequence gives up.
     */
    int startRetryCount =0;
    int uploadRetryCount =0;

    @Override
    public void enterWaypointMode(@NonNull Callback<Boolean> callback,float defaultSpeed,int defaultRate) {
        EnterModeCommand enterModeCommand = new EnterModeCommand(defaultSpeed,defaultRate);
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object info) {
                // Resetting the cursor here makes the next uploadAllPoints begin from the first
                // waypoint.
                waypointIndex = -1;
                poiIndex = -1;
                callback.onResult(true);
            }

            @Override
            public void onError(int errorCode) {
                // Only the error path shows a tip; a timeout just reports false.
                DroneTipManager.getInstance().showTip(errorCode);
                callback.onResult(false);
            }

            @Override
            public void onTimeout() {
                callback.onResult(false);
            }
        }, enterModeCommand);

    }

    @Override
    public void exitWaypointMode(@NonNull Callback<Boolean> callback) {
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object info) {
                callback.onResult(true);
            }

            @Override
            public void onComplete() {
                // Exit, pause and back report false here without retrying.
                callback.onResult(false);
            }
        }, new ExitModeCommand());
    }

    @Override
    public void startWaypointTask(@NonNull Callback<Boolean> callback,boolean flag) {
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object info) {
                callback.onResult(true);
            }

            @Override
            public void onComplete() {
                startTaskWithRetry(callback,flag);

            }
        }, new StartTaskCommand(flag));
    }

    // resends the start command, giving up after three retries
    private void startTaskWithRetry(@NonNull Callback<Boolean> callback,boolean flag){
        // The counter is checked before the send and raised after it, so resends go out at counts
        // 0, 1 and 2, and the fourth call reports false. The counter is shared by any start
        // sequence on this instance.
        if (startRetryCount>2){
            startRetryCount = 0;
            callback.onResult(false);
            return;
        }
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object info) {
                callback.onResult(true);
                startRetryCount = 0;
            }

            @Override
            public void onComplete() {
                startTaskWithRetry(callback,flag);

            }
        }, new StartTaskCommand(flag));
        startRetryCount++;
    }

    @Override
    public void pauseWaypointTask(@NonNull Callback<Boolean> callback) {
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object info) {
                callback.onResult(true);
            }

            @Override
            public void onComplete() {
                callback.onResult(false);
            }
        }, new PauseTaskCommand());
    }

    @Override
    public void backWaypointTask(@NonNull Callback<Boolean> callback) {
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                callback.onResult(true);
            }

            @Override
            public void onComplete() {
                callback.onResult(false);
            }
        }, new BackTaskCommand());
    }

    @Override
    public void uploadAllPoints(@NonNull Callback<Boolean> callback,WaypointTaskViewModel model) {
        int wpCount = model.getWaypointList().size();
        List<POI> tmpList = model.getPOIList();
        // An empty POI list gives -1, so the starting poiIndex of -1 already counts as finished
        // and only waypoints are sent.
        int poiCount =tmpList.isEmpty()?-1:tmpList.size();
        // With 2 waypoints and 1 POI, both starting at -1, the sends are wp 0, wp 1, then the POI
        // as index 2. After that, poiIndex 1 and waypointIndex 3 pass this test.
        if(waypointIndex>=wpCount && poiIndex>=poiCount){
            callback.onResult(true);
            return;
        }
        UploadPointCommand command = null;
        if (waypointIndex < wpCount) {
            if(waypointIndex<0){
                waypointIndex = 0;
            }
            Waypoint tmpPoint = model.getWaypointList().get(waypointIndex);
            // Every frame carries waypoints plus POIs as the total, using the real POI count
            // rather than the -1 sentinel.
            command = new UploadPointCommand(0, waypointIndex, wpCount + tmpList.size(),
                    tmpPoint.getMapLatitude(), tmpPoint.getMapLongitude(), tmpPoint.getHeight(), tmpPoint.getAction());
        } else {
            if(poiIndex<0){
                poiIndex = 0 ;
            }
            POI tmpPoi = tmpList.get(poiIndex);
            // POI entries use type 1 and index wpCount + poiIndex, right after the last waypoint.
            command = new UploadPointCommand(1, wpCount + poiIndex, wpCount + tmpList.size(),
                    tmpPoi.getMapLatitude(), tmpPoi.getMapLongitude(), tmpPoi.getHeight(), 0);
        }

        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                // Each index advances only once it has left -1. During the POI phase waypointIndex
                // keeps rising past wpCount, which still passes the completion test.
                if(poiIndex>-1){
                    poiIndex++;
                }
                if (waypointIndex>-1){
                    waypointIndex++;
                }
                uploadRetryCount = 0;
                // The recursion sends the next point, and the chain ends when the completion check
                // reports true.
                uploadAllPoints(callback,model);
            }

            @Override
            public void onComplete() {
                uploadWithRetry(callback,model);
            }
        },command);
    }
    private void uploadWithRetry(@NonNull Callback<Boolean>callback,WaypointTaskViewModel model){
        // Resends the same point because the cursor did not move. After three resends the upload
        // reports false and the cursor stays where it stopped.
        if(uploadRetryCount>2){
            uploadRetryCount = 0;
            callback.onResult(false);
            return;
        }
        uploadAllPoints(callback,model);
        uploadRetryCount++;

    }


    @Override
    public void listenWaypointTaskBackData(WaypointTaskViewModel viewModel) {
        DeviceConnectMonitor.ConnectionListener listener = new DeviceConnectMonitor.ConnectionListener() {
            // Stays true until the first disconnect, so a connected event that comes before any
            // drop is ignored.
            boolean initialConnection = true;
            @Override
            public void onConnectionChanged(boolean connected) {
                if (!connected) {
                    viewModel.getBackDataTaskStateLiveData().postValue(0);
                    if (initialConnection) {
                        initialConnection = false;
                    }
                } else if (!initialConnection) {
                    // A reconnect after a drop sends exit with its result ignored, and the
                    // listener then removes itself, so it acts on one reconnect only.
                    exitWaypointMode(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            //empty
                        }
                    });
                    DeviceConnectMonitor.getInstance().removeSecondaryListener(this);
                }
            }
        };
        DeviceConnectMonitor.getInstance().addSecondaryListener(listener);
        //set task state receiver
        TaskStateMonitor.getInstance().setListener(new TaskStateMonitor.TaskStateChangeListener() {
            int lastSubState = -1;
            int lastDirection = -1;
            int lastRemainNum = -1;
            float lastDistance;

            @Override
            public void onTaskStateChanged(int state, int subState, float[] data) {
                // Any state other than 5 posts 0 and stops task updates by clearing the monitor's
                // listener.
                if (state != 5) {
                    viewModel.getBackDataTaskStateLiveData().postValue(0);
                    TaskStateMonitor.getInstance().clearListener();
                } else {
                    // Posts 1 only on entering sub-state 3, not on repeated reports of it.
                    if (subState == 3 && lastSubState != subState) {
                        viewModel.getBackDataTaskStateLiveData().postValue(1);
                    }
                    lastSubState = subState;

                    // Data slots are 0 direction, 1 remaining count and 2 remaining distance; the
                    // first two are truncated to int.
                    int direction = (int) data[0];
                    int remainNum = (int) data[1];
                    float remainDistance = data[2];
                    // Direction and remaining count are posted together when either one changes.
                    if (lastDirection != direction || lastRemainNum != remainNum) {
                        lastDirection = direction;
                        viewModel.getBackDataDirectionLiveData().postValue(direction);
                        lastRemainNum = remainNum;
                        viewModel.getBackDataRemainNumLiveData().postValue(remainNum);
                    }
                    // lastDistance starts at 0f, so an initial distance of 0 is not posted.
                    if (lastDistance != remainDistance) {
                        lastDistance = remainDistance;
                        viewModel.getBackDataRemainDistanceLiveData().postValue(remainDistance);
                    }
                }
            }
        });
    }

    @Override
    public void warningText(int level, String warnText) {
        // The level is ignored, and every warning goes to the tips list.
        TipsList.postInfo(warnText);
    }
}
