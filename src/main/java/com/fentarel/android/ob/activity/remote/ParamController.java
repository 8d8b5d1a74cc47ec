/*
 * Reads and writes seven flight parameters on the connected device: return altitude, maximum
 * altitude, LED mode, low-battery action and three velocity limits. Each public setter or getter
 * builds a request, keeps it in its own field and dispatches it with a Message whose what code (5
 * to 18) names the operation. ResultHandler matches each reply back to that field and calls the
 * matching ParamResultListener method. A local-broadcast receiver recomputes the connection state
 * on four connect and disconnect actions, and each non-zero state reads every parameter again.
 * start must be called before any broadcast is heard, and release ends the listener callbacks.
 */
package com.fentarel.android.ob.activity.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;

public class ParamController {

    private ParamResultListener listener;
    private ResultHandler handler;
    /**
     * 0 when the device is not connected, 1 when it is connected without the USB controller, and 2
     * when both are connected. State 1 selects the alternate parameter names.
     */
    private int remoteState = 0;

    private DeviceNameRequest rtlAltGet;
    private ParamSetRequest rtlAltSet;
    private DeviceNameRequest maxAltGet;
    private ParamSetRequest maxAltSet;
    private DeviceNameRequest ledModeGet;
    private ParamSetRequest ledModeSet;
    private DeviceNameRequest lowBatActGet;
    private ParamSetRequest lowBatActSet;

    // Velocity parameters
    private DeviceNameRequest zVelUpGet;
    private ParamSetRequest zVelUpSet;
    private DeviceNameRequest zVelDnGet;
    private ParamSetRequest zVelDnSet;
    private DeviceNameRequest manualVelGet;
    private ParamSetRequest manualVelSet;

    public ParamController(ParamResultListener listener) {
        this.listener = listener;
        // The no-argument Handler binds to the looper of the constructing thread, so this must be
        // built on a thread that has a looper, and replies are handled on that thread.
        this.handler = new ResultHandler();
    }

    public void start() {
        registerConnectionReceiver();
        // Reads the current state once, because broadcasts only report later changes, and reads
        // all parameters if connected.
        refreshRemoteState();
    }

    // ─── Altitude Parameters ──────────────────────────────────────────────

    public void setRtlReturnAlt(float value) {
        // State 1 targets RTL_RETURN_ALT2, and states 0 and 2 target RTL_RETURN_ALT. The read
        // below uses the same rule, so write and read touch the same parameter while the state
        // holds.
        String paramName = (remoteState == 1) ? "RTL_RETURN_ALT2" : "RTL_RETURN_ALT";
        // Float setters pass 9 here and the integer setters pass 6.
        rtlAltSet = new ParamSetRequest(value, paramName, 9);
        // The request is stored in a field before dispatch because ResultHandler compares the
        // reply against the message held by whatever request the field holds when the reply
        // arrives.
        RequestRouter.dispatch(MyApplication.getInstance(), rtlAltSet, handler.obtainMessage(5));
    }

    public void requestRtlReturnAlt() {
        String paramName = (remoteState == 1) ? "RTL_RETURN_ALT2" : "RTL_RETURN_ALT";
        rtlAltGet = new DeviceNameRequest(paramName);
        RequestRouter.dispatch(MyApplication.getInstance(), rtlAltGet, handler.obtainMessage(6));
    }

    public void setMaxAltitude(float value) {
        // Same state rule as the return altitude: MPC_VR_ALT_M in state 1, LNDMC_ALT_MAX
        // otherwise.
        String paramName = (remoteState == 1) ? "MPC_VR_ALT_M" : "LNDMC_ALT_MAX";
        maxAltSet = new ParamSetRequest(value, paramName, 9);
        RequestRouter.dispatch(MyApplication.getInstance(), maxAltSet, handler.obtainMessage(7));
    }

    public void requestMaxAltitude() {
        String paramName = (remoteState == 1) ? "MPC_VR_ALT_M" : "LNDMC_ALT_MAX";
        maxAltGet = new DeviceNameRequest(paramName);
        RequestRouter.dispatch(MyApplication.getInstance(), maxAltGet, handler.obtainMessage(8));
    }

    public void setLedMode(int value) {
        ledModeSet = new ParamSetRequest(value, "COM_LED_MODE", 6);
        RequestRouter.dispatch(MyApplication.getInstance(), ledModeSet, handler.obtainMessage(9));
    }

    public void requestLedMode() {
        ledModeGet = new DeviceNameRequest("COM_LED_MODE");
        RequestRouter.dispatch(MyApplication.getInstance(), ledModeGet, handler.obtainMessage(10));
    }

    public void setLowBatAction(int value) {
        lowBatActSet = new ParamSetRequest(value, "COM_LOW_BAT_ACT", 6);
        RequestRouter.dispatch(MyApplication.getInstance(), lowBatActSet, handler.obtainMessage(11));
    }

    public void requestLowBatAction() {
        lowBatActGet = new DeviceNameRequest("COM_LOW_BAT_ACT");
        RequestRouter.dispatch(MyApplication.getInstance(), lowBatActGet, handler.obtainMessage(12));
    }

    // ─── Velocity Parameters ─────────────────────────────────────────────

    public void setZVelUp(float value) {
        zVelUpSet = new ParamSetRequest(value, "MPC_Z_VEL_MAX_UP", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), zVelUpSet, handler.obtainMessage(13));
    }

    public void requestZVelUp() {
        zVelUpGet = new DeviceNameRequest("MPC_Z_VEL_MAX_UP");
        RequestRouter.dispatch(MyApplication.getInstance(), zVelUpGet, handler.obtainMessage(14));
    }

    public void setZVelDown(float value) {
        zVelDnSet = new ParamSetRequest(value, "MPC_Z_VEL_MAX_DN", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), zVelDnSet, handler.obtainMessage(15));
    }

    public void requestZVelDown() {
        zVelDnGet = new DeviceNameRequest("MPC_Z_VEL_MAX_DN");
        RequestRouter.dispatch(MyApplication.getInstance(), zVelDnGet, handler.obtainMessage(16));
    }

    public void setManualVel(float value) {
        manualVelSet = new ParamSetRequest(value, "MPC_VEL_MANUAL", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), manualVelSet, handler.obtainMessage(17));
    }

    public void requestManualVel() {
        manualVelGet = new DeviceNameRequest("MPC_VEL_MANUAL");
        RequestRouter.dispatch(MyApplication.getInstance(), manualVelGet, handler.obtainMessage(18));
    }

    /**
     * Sends four separate reads; each reply reports through its own callback.
     */
    public void requestAltParams() {
        requestMaxAltitude();
        requestRtlReturnAlt();
        requestLedMode();
        requestLowBatAction();
    }

    public void requestVelParams() {
        if (handler != null) {
            requestZVelUp();
            requestZVelDown();
            requestManualVel();
        }
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────

    public void release() {
        // The receiver is removed first, so no broadcast can refresh the state and send new reads
        // after release.
        unregisterConnectionReceiver();
        handler.removeCallbacksAndMessages(null);
        // With listener null, ResultHandler drops any reply still in flight.
        listener = null;
    }

    private void refreshRemoteState() {
        int state = 0;
        // Example: a connected device with no USB controller gives 1, both connected gives 2, and
        // an unconnected device gives 0 whatever the controller reports.
        if (DeviceHelper.getInstance().isConnected()) {
            state = UsbControllerHelper.getInstance().isConnected() ? 2 : 1;
        }
        remoteState = state;
        if (listener != null) listener.onConnectionStateChanged(state);
        // Nothing is read while disconnected; each reconnect reads all seven values again.
        if (state != 0) {
            requestAltParams();
            requestVelParams();
        }
    }

    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(connectionReceiver, filter);
    }

    private void unregisterConnectionReceiver() {
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .unregisterReceiver(connectionReceiver);
        }
    }

    /**
     * All four actions lead to the same full refresh, because the state is recomputed from both
     * helpers and not from the action itself.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                    refreshRemoteState();
                    break;
            }
        }
    };

    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener == null) return;
            // A reply without a result code reads as 0.
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                // Odd codes are write replies and report the request's response value; even codes
                // are read replies and report its float value.
                case 5: {
                    if (msg == rtlAltSet.getMessage())
                        listener.onRtlReturnAltSet(resultCode, rtlAltSet.getResponseValue());
                }
                break;
                case 6: {
                    if (msg == rtlAltGet.getMessage())
                        listener.onRtlReturnAltGet(resultCode, rtlAltGet.getFloatValue());
                }
                break;
                case 7: {
                    if (msg == maxAltSet.getMessage())
                        listener.onMaxAltSet(resultCode, maxAltSet.getResponseValue());
                }
                break;
                case 8: {
                    if (msg == maxAltGet.getMessage())
                        listener.onMaxAltGet(resultCode, maxAltGet.getFloatValue());
                }
                break;
                case 9: {
                    if (msg == ledModeSet.getMessage())
                        listener.onLedModeSet(resultCode, (int) ledModeSet.getResponseValue());
                }
                break;
                case 10: {
                    if (msg == ledModeGet.getMessage())
                        listener.onLedModeGet(resultCode, (int) ledModeGet.getFloatValue());
                }
                break;
                case 11: {
                    if (msg == lowBatActSet.getMessage())
                        listener.onLowBatActSet(resultCode, (int) lowBatActSet.getResponseValue());
                }
                break;
                case 12: {
                    if (msg == lowBatActGet.getMessage())
                        listener.onLowBatActGet(resultCode, (int) lowBatActGet.getFloatValue());
                }
                break;
                // Velocity responses
                case 13: {
                    if (msg == zVelUpSet.getMessage())
                        listener.onZVelUpSet(resultCode, zVelUpSet.getResponseValue());
                }
                break;
                case 14: {
                    if (msg == zVelUpGet.getMessage())
                        listener.onZVelUpGet(resultCode, zVelUpGet.getFloatValue());
                }
                break;
                case 15: {
                    if (msg == zVelDnSet.getMessage())
                        listener.onZVelDnSet(resultCode, zVelDnSet.getResponseValue());
                }
                break;
                case 16: {
                    if (msg == zVelDnGet.getMessage())
                        listener.onZVelDnGet(resultCode, zVelDnGet.getFloatValue());
                }
                break;
                case 17: {
                    if (msg == manualVelSet.getMessage())
                        listener.onManualVelSet(resultCode, manualVelSet.getResponseValue());
                }
                break;
                case 18: {
                    if (msg == manualVelGet.getMessage())
                        listener.onManualVelGet(resultCode, manualVelGet.getFloatValue());
                }
                break;
            }
        }
    }
}
