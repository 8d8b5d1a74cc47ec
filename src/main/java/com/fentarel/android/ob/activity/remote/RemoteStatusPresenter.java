/*
 * Collects version and connection details for the remote controller and the connected device, and
 * hands each value to a StringParamListener on the main thread. One-shot requests go out through
 * RequestRouter, each carrying a Message from a main-looper handler. handleMessage forwards a
 * reply only when the arriving Message is the one the current request object of that kind returns.
 * A Timer asks DroneClient once per second for the controller firmware version and posts every
 * answer back to the same handler. Local broadcasts and a CameraManager change listener report
 * connection changes, and release must be called to unregister them, drop queued messages and stop
 * the timer.
 */
package com.fentarel.android.ob.activity.remote;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fentarel.android.module.startpage.util.ProductInfo;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.BigPackageVersionRequest;
import com.fentarel.android.sdk.camera.set.CameraVersionRequest;
import com.fentarel.android.sdk.command.BuildInfoResponse;
import com.fentarel.android.sdk.command.BuildVersionResponse;
import com.fentarel.android.sdk.command.VersionResponse;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.callback.ResultCallback;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.model.ControllerVersion;
import com.fentarel.droneservice.command.ThreeStringQueryCommand;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteStatusPresenter {
    /**
     * Values of Message.what; each one routes a reply in StatusHandler to exactly one of the
     * request fields below.
     */
    private static final int MSG_DEVICE_INFO = 0;
    private static final int MSG_VERSION = 1;
    private static final int MSG_PARAMS = 2;
    private static final int MSG_STATUS = 3;
    private static final int MSG_INFO = 4;

    private StatusHandler handler;
    private StringParamListener listener;
    private CameraManager stateManager;
    private Timer pollTimer;

    /**
     * Each field holds the latest request of its kind, and StatusHandler reads the reply data from
     * it, so a new call replaces the object whose reply is still pending.
     */
    private CameraVersionRequest deviceInfoRequest;
    private BuildInfoResponse versionRequest;
    private BuildVersionResponse paramRequest;
    private BigPackageVersionRequest statusRequest;
    private VersionResponse infoRequest;
    
    /**
     * Last seen CameraManager.isReady value, kept so onToggle fires only when readiness actually
     * changes.
     */
    private boolean connected;
    /**
     * Volatile because the Timer thread reads these flags while handler callbacks on the main
     * thread write them.
     */
    private volatile int failCount = 0;
    private volatile boolean versionReceived = false;

    /**
     * init runs at once, so receivers and the state listener are live from construction, and the
     * listener must be non-null because init calls onTextSent on it unchecked.
     */
    public RemoteStatusPresenter(StringParamListener listener) {
        this.listener = listener;
        init();
    }

    private void init() {
        // Bound to the main looper, so every reply and every posted callback reaches the listener
        // on the UI thread.
        handler = new StatusHandler(Looper.getMainLooper());
        stateManager = CameraManager.getInstance();
        // Seeds the readiness flag so the first onChange toggles only if readiness differs from
        // the state at construction.
        connected = stateManager.isReady();
        registerConnectionReceiver();
        registerStateListener();
        // The app's own version goes to the version pages once, through onTextSent.
        listener.onTextSent(ProductInfo.getProductInfo());
    }

    /**
     * Issues all five requests, both status notifications and the polling timer; requestInfo goes
     * through the handler 500 ms later, so a release before then cancels it with the other queued
     * work.
     */
    public void start() {
        requestDeviceInfo();
        startPolling();
        requestVersion();
        notifyControllerState();
        notifyRemoteConnected();
        requestParams();
        requestStatus();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestInfo();
            }
        }, 500);
    }

    /**
     * Reports the remote state through onError, then refreshes device info and status;
     * startPolling adds nothing while a timer already exists.
     */
    public void resume() {
        notifyRemoteDisconnected();
        requestDeviceInfo();
        startPolling();
        requestStatus();
    }

    public void requestDeviceInfo() {
        // Assigned before dispatch so the handler compares the reply against this request and not
        // an older one.
        deviceInfoRequest = new CameraVersionRequest();
        RequestRouter.dispatch(MyApplication.getInstance(),deviceInfoRequest, handler.obtainMessage(MSG_DEVICE_INFO));
    }
    
    public void requestVersion() {
        versionRequest = new BuildInfoResponse();
        RequestRouter.dispatch(MyApplication.getInstance(),versionRequest, handler.obtainMessage(MSG_VERSION));
    }
    
    public void requestParams() {
        paramRequest = new BuildVersionResponse();
        RequestRouter.dispatch(MyApplication.getInstance(),paramRequest, handler.obtainMessage(MSG_PARAMS));
    }
    
    /**
     * First run is immediate, then every 1000 ms; the null check keeps repeated start or resume
     * calls from creating a second Timer.
     */
    public void startPolling() {
        if (pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(new VersionPollTask(), 0, 1000);
        }
    }
    
    public void notifyRemoteDisconnected() {
        if (listener != null) {
            // The same getRemoteState value goes to onStatus in notifyRemoteConnected; only the
            // callback differs.
            listener.onError(ProductInfo.getRemoteState());
        }
    }
    
    public void notifyRemoteConnected() {
        if (listener != null) {
            listener.onStatus(ProductInfo.getRemoteState());
        }
    }
    
    public void notifyControllerState() {
        if (listener != null) {
            listener.onStatus(ProductInfo.getControllerState());
        }
    }
    
    public void requestStatus() {
        statusRequest = new BigPackageVersionRequest();
        RequestRouter.dispatch(MyApplication.getInstance(),statusRequest, handler.obtainMessage(MSG_STATUS));
    }
    
    public void requestInfo() {
        infoRequest = new VersionResponse();
        RequestRouter.dispatch(MyApplication.getInstance(),infoRequest, handler.obtainMessage(MSG_INFO));
    }

    private void updateConnectionState() {
        boolean droneConnected = DeviceHelper.getInstance().isConnected();
        // The controller is only queried when the drone is connected
        int state = droneConnected ? (UsbControllerHelper.getInstance().isConnected() ? 2 : 1) : 0;
        if (listener != null) {
            listener.onError(state);
        }
    }

    /**
     * All four actions lead to the same recomputation; the state is read from the helpers, never
     * from the intent.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a null String throws NullPointerException, so a broadcast without an
            // action is ignored here.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                    updateConnectionState();
                    break;
            }
        }
    };

    private CameraManager.ChangeListener stateListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            // Posted to the handler so the comparison and the onToggle callback both run on the
            // main thread.
            handler.post(() -> notifyChanged());
        }

        private void notifyChanged() {
            if (listener != null && connected != stateManager.isReady()) {
                connected = stateManager.isReady();
                listener.onToggle(connected);
            }
        }
    };

    private void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(connectionReceiver,intentFilter);
    }

    private void unregisterConnectionReceiver() {
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(connectionReceiver);
        }
    }

    private void registerStateListener() {
        stateManager.addChangeListener(stateListener);
    }

    public void release() {
        unregisterConnectionReceiver();
        stateManager.removeChangeListener(stateListener);
        // A null token removes every queued reply and the delayed requestInfo runnable.
        handler.removeCallbacksAndMessages(null);
        if (pollTimer != null) {
            pollTimer.cancel();
            // Reset to null so a later startPolling can schedule a fresh Timer.
            pollTimer = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private class StatusHandler extends Handler {
        public StatusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Bundle.getInt returns 0 when the message carries no "resultCode" entry.
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case MSG_DEVICE_INFO:
                    if (deviceInfoRequest == null || listener == null) {
                        return;
                    }
                    // Identity comparison: the reply must be the exact Message the current request
                    // holds.
                    if (msg == deviceInfoRequest.getMessage()) {
                        listener.onStringResult(resultCode, deviceInfoRequest.getInformation());
                    }
                    break;
                case MSG_VERSION:
                    if (versionRequest == null || listener == null) {
                        return;
                    }
                    if (msg == versionRequest.getReplyMessage()){
                        // onStringC and onStringF both get getBuildString. String.valueOf
                        // turns a null into the text "null".
                        listener.onStringC(resultCode, String.valueOf(versionRequest.getBuildString()));
                        // Passed without String.valueOf, so a null version string reaches
                        // onStringD as null.
                        listener.onStringD(resultCode, versionRequest.getVersionString());
                        listener.onStringE(resultCode, String.valueOf(versionRequest.getFlags()));
                        listener.onStringF(resultCode, String.valueOf(versionRequest.getBuildString()));
                        listener.onStringG(resultCode, String.valueOf(versionRequest.getTimestamp()));
                    }
                    break;
                case MSG_PARAMS:
                    if (paramRequest == null || listener == null) {
                        return;
                    }
                    if (msg == paramRequest.getReplyMessage()){
                        listener.onStringH(resultCode, String.valueOf(paramRequest.getVersionText()));
                    }
                    break;
                case MSG_STATUS:
                    if (statusRequest == null || listener == null) {
                        return;
                    }
                    if (msg == statusRequest.getMessage()){
                        listener.onErrorText(resultCode, statusRequest.getFullVersion());
                    }
                    break;
                case MSG_INFO:
                    if (infoRequest == null || listener == null) {
                        return;
                    }
                    if (msg == infoRequest.getReplyMessage()) {
                        listener.onStringI(resultCode, infoRequest.getVersion());
                    }
                    break;
            }
        }
    }

    /**
     * run executes on the Timer's own thread, not the main thread.
     */
    private class VersionPollTask extends TimerTask {

        @Override
        public void run() {
            Log.i("RcVersion", "runnnnnnnnn");
            // Polling stops once a version arrived or after four failed attempts
            if (versionReceived || failCount >= 4) {
                Log.i("RcVersion", "cancelcancel");
                // Copied to a local because release can null pollTimer on the main thread between
                // the check and the cancel.
                Timer timer = pollTimer;
                if (timer != null) {
                    timer.cancel();
                }
                failCount = 0;
                return;
            }
            // Each tick sends a new query without waiting for the previous answer, and only
            // answered failures or timeouts raise failCount.
            DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), new ResultCallback.WeakResultCallback<>(new ResultCallback<ControllerVersion>() {
                @Override
                public void onSuccess(ControllerVersion result) {
                    super.onSuccess(result);
                    // Results are moved to the main thread, so versionReceived and the listener
                    // are only touched there.
                    handler.post(() -> handleSuccess(result));
                }
                
                private void handleSuccess(ControllerVersion version) {
                    if (listener != null) {
                        versionReceived = true;
                        String ver = version.getFirmwareVersion();
                        String model = null;
                        if (ver != null) {
                            // Example: "X1_2.0.3" gives model "X1" and ver "X1_2.0.3"; a version
                            // without an underscore makes model the whole string.
                            String[] parts = ver.split("_");
                            if (parts != null && parts.length > 0) {
                                model = parts[0];
                            }
                        }
                        // 200 marks success here, while the failure and timeout paths report 80001
                        // and 80002 with both strings null.
                        listener.onStringPair(200, model, ver);
                    }
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    handler.post(() -> handleFailure());
                }

                private void handleFailure() {
                    if (listener != null) {
                        listener.onStringPair(80001, null, null);
                        // The count rises only while a listener is set, so failures reported after
                        // the listener is gone do not stop polling.
                        failCount++;
                    }
                }

                @Override
                public void onTimeout() {
                    super.onTimeout();
                    handler.post(() -> handleTimeout());
                }

                private void handleTimeout() {
                    if (listener != null) {
                        listener.onStringPair(80002, null, null);
                        failCount++;
                    }
                }
            }));
            
        }
    }
}
