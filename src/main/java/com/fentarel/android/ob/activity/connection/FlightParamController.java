/*
 * Drives geofence and altitude setup on a connected aircraft by sending parameter reads and writes
 * through RequestRouter and passing replies to a ParamSetter callback. Each request object is kept
 * in a field and sent with a Message from resultHandler whose what code names the step.
 * handleMessage compares the arriving message with the one held by the current request of that
 * kind, so a reply to a replaced request is not reported. A chain starts at queryState: a suitable
 * state reply calls setPosition, the position reply writes GF_ACTION and reads the return
 * altitude, and that reply sets the altitude limit and possibly the return altitude. start
 * registers for connection broadcasts and reads parameters once; destroy clears the handler and
 * the callback.
 */
package com.fentarel.android.ob.activity.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.ParamSetter;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.GeoFenceRequest;
import com.fentarel.android.sdk.command.GpsPositionPacket;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.command.StatusRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.android.sdk.camera.CameraManager;

public class FlightParamController {

    // 设置当前限高和高度
    private ParamSetRequest altitudeRequest;
    // 读取限高
    private DeviceNameRequest maxAltitudeQuery;
    // 设置返航高度
    private ParamSetRequest returnAltitudeRequest;
    // 读取返航高度
    private DeviceNameRequest returnAltitudeQuery;

    // 设置当前位置
    private GpsPositionPacket positionRequest;
    // 查询电子围栏状态
    private GeoFenceRequest stateQuery;

    // 读取状态数据
    private StatusRequest statusRequest;
    // 设置电子围栏动作 GF_ACTION
    private ParamSetRequest geoFenceRequest;

    /**
     * Null before the constructor finishes and after destroy; handleMessage returns early while it
     * is null.
     */
    private ParamSetter callback;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this controller, and replies are handled on that thread.
     */
    private Handler resultHandler;

    // 当前连接模式
     private int returnMode;
    // 用于处理遥控器连接消息
    private BroadcastReceiver connectionReceiver;

    /**
     * These codes must stay distinct because handleMessage switches on msg.what. Replies tagged
     * msgMaxAltitudeReset, msgGeoFenceSet or msgReturnAltitudeSet match no case and reach no
     * callback method.
     */
    private final int msgMaxAltitudeQuery = 0;
    private final int msgAltitudeSet = 1;
    private final int msgMaxAltitudeReset = 2;
    private final int msgPositionSet = 3;
    private final int msgStatusQuery = 4;
    private final int msgGeoFenceSet = 5;
    private final int msgStateQuery = 6;
    private final int msgReturnAltitudeQuery = 7;
    private final int msgReturnAltitudeSet = 8;

    /**
     * The constructor only builds the receiver and the handler. Nothing is registered or sent
     * until start.
     */
    public FlightParamController(ParamSetter setter) {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                        // Any of the four connect or disconnect actions recomputes the mode and
                        // re-reads the altitude parameters.
                        FlightParamController.this.onConnectionChanged();
                        break;
                }
            }
        };
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback == null) {
                    return;
                }
                // The result code travels in the message's data Bundle under "resultCode", not in
                // arg1 or arg2.
                int resultCode = msg.getData().getInt("resultCode");
                switch (msg.what) {
                    case msgAltitudeSet:
                        if (msg == altitudeRequest.getReplyMessage()) {
                            callback.onAltitudeSet(resultCode, altitudeRequest.getResponseValue());
                        }
                        break;
                    case msgMaxAltitudeQuery:
                        if (msg == maxAltitudeQuery.getReplyMessage()) {
                            callback.onMaxAltitudeRead(resultCode, maxAltitudeQuery.getFloatValue());
                        }
                        break;
                    case msgPositionSet:
                        if (msg == positionRequest.getMessage()) {
                            // The position reply is checked only by identity, not by resultCode.
                            // The GF_ACTION write, onFenceSet and the return-altitude read run
                            // even when resultCode reports a failure.
                            geoFenceRequest = new ParamSetRequest(2.0F, "GF_ACTION", 9);
                            RequestRouter.dispatch(MyApplication.getInstance(), geoFenceRequest, resultHandler.obtainMessage(msgGeoFenceSet));
                            callback.onFenceSet(resultCode, positionRequest.getPositionX());
                            queryReturnAltitude();
                        }
                        break;
                    case msgStatusQuery:
                        if (msg == statusRequest.getMessage()) {
                            callback.onStatusResult(resultCode);
                        }
                        break;
                    case msgStateQuery:
                        // This case does not compare the message with stateQuery's. On 200 the
                        // request's return code decides: only 0 or 5 go on to the fence setup. A
                        // timeout posts a combined tip, and any other result ends silently.
                        if (resultCode == 200) {
                            int replyCode = stateQuery.getReturnCode();
                            if (replyCode == 0 || replyCode == 5) {
                                // The callback's radius, centre latitude, centre longitude and
                                // height become setPosition's x, y, z and alt.
                                setPosition(callback.getFenceRadius(), callback.getCenterLat(), callback.getCenterLon(), callback.getFenceHeight());
                            }
                        } else if (msg.getData().getInt("resultCode") == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", MyApplication.getInstance().getContext().getString(R.string.is_error_enter_geo_fence)
                                    , MyApplication.getInstance().getContext().getString(R.string.is_error_time_out)));
                        }
                        break;
                    case msgReturnAltitudeQuery:
                        if (msg == returnAltitudeQuery.getReplyMessage()) {
                            // Example: with a fence height of 120 and a stored return altitude of
                            // 150, both the altitude limit and the return altitude are set to 120.
                            // With a stored value of 100, only the altitude limit is set to 120.
                            if (returnAltitudeQuery.getFloatValue() > callback.getFenceHeight()) {
                                setAltitude(callback.getFenceHeight());
                                setReturnAltitude(callback.getFenceHeight());
                            } else {
                                setAltitude(callback.getFenceHeight());
                            }
                        }

                        break;
                }
            }
        };

        this.callback = setter;
    }

    /**
     * Calling onConnectionChanged right after registering sets returnMode and reads parameters
     * once, without waiting for a broadcast.
     */
    public void start() {
        registerConnectionReceiver();
        onConnectionChanged();
    }

    public void setAltitude(float set) {
        // Connection mode 3 selects the other parameter name. requestMaxAltitude uses the same
        // rule, so the read and the write target the same parameter.
        String paramName = DeviceHelper.getInstance().getConnectionMode() == 3 ? "MPC_VR_ALT_M"
                : "LNDMC_ALT_MAX";
        // Each call replaces altitudeRequest, so only the reply to the newest call passes the
        // identity check in handleMessage.
        altitudeRequest = new ParamSetRequest(set, paramName, 9);
        RequestRouter.dispatch(MyApplication.getInstance(), altitudeRequest, resultHandler.obtainMessage(msgAltitudeSet));
    }

    public void setPosition(float x, float y, float z, float alt) {
        positionRequest = new GpsPositionPacket(x, y, z, alt);
        RequestRouter.dispatch(MyApplication.getInstance(), positionRequest, resultHandler.obtainMessage(msgPositionSet));
    }

    public void requestMaxAltitude() {
        String paramName = DeviceHelper.getInstance().getConnectionMode() == 3 ? "MPC_VR_ALT_M" : "LNDMC_ALT_MAX";
        maxAltitudeQuery = new DeviceNameRequest(paramName);
        RequestRouter.dispatch(MyApplication.getInstance(), maxAltitudeQuery, resultHandler.obtainMessage(msgMaxAltitudeQuery));
    }

    public void setReturnAltitude(float set) {
        // returnMode is set in onConnectionChanged and is 1 whenever no device is connected.
        // Before any connection, this writes "RTL_RETURN_ALT2".
        String paramName = returnMode == 1 ? "RTL_RETURN_ALT2" : "RTL_RETURN_ALT";
        returnAltitudeRequest = new ParamSetRequest(set, paramName, 9);
        RequestRouter.dispatch(MyApplication.getInstance(), returnAltitudeRequest, resultHandler.obtainMessage(msgReturnAltitudeSet));
    }

    public void resetMaxAltitude() {
        // Unlike requestMaxAltitude, this always reads "LNDMC_ALT_MAX", whatever the connection
        // mode.
        maxAltitudeQuery = new DeviceNameRequest("LNDMC_ALT_MAX");
        RequestRouter.dispatch(MyApplication.getInstance(), maxAltitudeQuery, resultHandler.obtainMessage(msgMaxAltitudeReset));
    }

    public void queryState() {
        // DroneLink is switched on here and switched off again in prepareStatusQueries.
        DroneLink.getInstance().setEnabled(true);
        // The state reply is handled by the msgStateQuery case, which may start the setPosition
        // chain.
        stateQuery = new GeoFenceRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), stateQuery, resultHandler.obtainMessage(msgStateQuery));
    }

    public void prepareStatusQueries() {
        // Switches off the DroneLink enabled by queryState. It then writes GF_ACTION 0 and sends a
        // status query whose reply reaches onStatusResult.
        DroneLink.getInstance().setEnabled(false);
        geoFenceRequest = new ParamSetRequest(0.0F, "GF_ACTION", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), geoFenceRequest, resultHandler.obtainMessage(msgGeoFenceSet));
        statusRequest = new StatusRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), statusRequest, resultHandler.obtainMessage(msgStatusQuery));
    }

    public void queryReturnAltitude() {
        String paramName = returnMode == 1 ? "RTL_RETURN_ALT2" : "RTL_RETURN_ALT";
        returnAltitudeQuery = new DeviceNameRequest(paramName);
        RequestRouter.dispatch(MyApplication.getInstance(), returnAltitudeQuery, resultHandler.obtainMessage(msgReturnAltitudeQuery));
    }

    public void refreshParams() {
        // The reset read is still sent, but its reply is tagged msgMaxAltitudeReset.
        resetMaxAltitude();
        // Both calls assign maxAltitudeQuery, so after this the field holds the read made by
        // requestMaxAltitude.
        requestMaxAltitude();
    }

    /**
     * No request method may be called after destroy, because each one calls
     * resultHandler.obtainMessage on the nulled handler.
     */
    public void destroy() {
        // The receiver is unregistered first, so a late broadcast cannot reach refreshParams after
        // resultHandler is null.
        unregisterConnectionReceiver();
        // Drops any reply messages already queued on this handler before the reference is cleared.
        resultHandler.removeCallbacksAndMessages(null);
        resultHandler = null;
        callback = null;
    }

    private void onConnectionChanged() {
        // When no device is connected the mode defaults to 1, which picks the "RTL_RETURN_ALT2"
        // parameter name.
        returnMode = DeviceHelper.getInstance().isConnected() ?
                DeviceHelper.getInstance().getConnectionMode() : 1;
        if (callback != null) {
            callback.onConnectionModeChanged(returnMode);
        }
        // Parameters are re-read after returnMode and the connection mode change, so the chosen
        // parameter names follow the new mode.
        refreshParams();
    }

    private void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        LocalBroadcastManager.getInstance(
                MyApplication.getInstance()).registerReceiver(connectionReceiver, intentFilter);
    }

    private void unregisterConnectionReceiver() {
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .unregisterReceiver(connectionReceiver);
        }
    }

}
