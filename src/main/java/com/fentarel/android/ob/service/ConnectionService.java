/*
 * Keeps one drone connection session alive between start and stop. It pings the drone link with a
 * config command every second, polls camera info over the USB controller while one is attached,
 * and reports the drone's identity to a server. Remote-device and controller broadcasts,
 * connectivity changes and product-info callbacks drive the work. Product info leads either to a
 * serial-number request or straight to a delayed upload, and it also picks the camera parameter
 * set handed to the camera manager. Delayed work goes through one Timer, uploadDroneInfo stops
 * trying after the first accepted response, and stop cancels the executors and timer and removes
 * each listener and receiver that construction added.
 */
package com.fentarel.android.ob.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.entity.DroneInfo;
import com.fentarel.android.ob.device.DroneSnHelper;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.DroneInfoFactory;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.CameraOptions;
import com.fentarel.android.sdk.camera.CameraParams;
import com.fentarel.android.sdk.camera.ExtendedCameraParams;
import com.fentarel.android.sdk.command.ConfigCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.droneservice.model.CameraInfo;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the connection between App and Drone alive while the Daemon service runs,
 * and uploads the drone info once it is known.
 */
public class ConnectionService {
    ///////////////////////////////// constants ///////////////////////////////////
    private static final int CHECK_DELAY = 5;
    private static final int TYPE_ONE = 1;
    private static final int TYPE_TWO = 2;
    /**
     * Number of extra serial requests after a failure; with the post-increment check, failures 1
     * to 3 each retry and the 4th falls through to the fallback.
     */
    private static final int MAX_SERIAL_RETRY = 3;
    private static final String TAG = ConnectionService.class.getSimpleName();
    // in seconds
    private static final long PING_PERIOD = 1;
    /**
     * Initial delay before the first ping and the first heartbeat run.
     */
    private static final long START_DELAY = 2;
    private static final long KEEP_ALIVE_PERIOD = 1;
    /**
     * The single live instance; start sets it and stop clears it, so a later start builds a fresh
     * one.
     */
    private static ConnectionService sConnectionService;
    ///////////////////////////////// fields ///////////////////////////////////
    private WeakReference<Context> mContext;
    private boolean mRunning = false;
    /**
     * Set once an upload is accepted; from then on uploadDroneInfo returns at once for the rest of
     * this instance's life.
     */
    private boolean mUploadInfo = false;
    private ScheduledExecutorService mExecutorService;
    /**
     * Last info built by scheduleUpload; the connectivity receiver reuses it to retry the upload
     * when a network comes up.
     */
    private DroneInfo mDroneInfo;
    private CameraOptions mCameraOptions;
    private CameraOptions mExtendedCameraOptions;
    /**
     * Counts camera-info callbacks so the battery is requested on every fifth one.
     */
    private int mInfoCount = 0;
    private BroadcastReceiver mRemoteControllerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Device connect refreshes product info, which later reaches droneStateListener;
            // device disconnect re-initialises the product manager; controller connect and
            // disconnect start and stop the camera-info heartbeat.
            if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)) {
                ProductManager.getInstance().refreshProductInfo();
            } else if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE".equals(action)) {
                ProductManager.getInstance().init(context);
            } else if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER".equals(action)) {
                startHeartbeat();
            } else if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER".equals(action)) {
                stopHeartbeat();
            }
        }
    };
    ///////////////////////////////// variables ///////////////////////////////////
    private ScheduledExecutorService mSchedule;
    private UsbControllerHelper.RemoteControllerListener mNetworkListener = new UsbControllerHelper.RemoteControllerListener() {
        @Override
        public void onCameraInfoReceived(boolean result, int errorCode, CameraInfo cameraInfo) {
            super.onCameraInfoReceived(result, errorCode, cameraInfo);
            // The count starts at 0, so callbacks 1, 6, 11 and so on ask for the battery, and only
            // while a controller is connected.
            if (mInfoCount % 5 == 0) {
                if (mContext.get() != null && UsbControllerHelper.getInstance().isConnected()) {
                    UsbControllerHelper.getInstance().requestBattery();
                }
            }
            mInfoCount++;
        }
    };
    private BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                ConnectivityManager manager = (ConnectivityManager) mContext.get()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    // Retries only when an info object was already built; the task runs 5000 ms
                    // later on the shared timer, and uploadDroneInfo ignores it if an upload
                    // already succeeded.
                    if (mDroneInfo != null) {
                        scheduleTask(new TimerTask() {
                            @Override public void run() {
                                Log.d(TAG, "Network is Available, uploadDroneInfo");
                                uploadDroneInfo(mDroneInfo);
                            }
                        }, 5000);
                    }
                } else {
                    Log.d(TAG, "no network");
                }
            }
        }
    };
    private ProductManager.OnProductInfoListener droneStateListener = new ProductManager.OnProductInfoListener() {
        @Override
        public void onGetProductInfo(boolean bSuccess, boolean bDroneInfo) {
            // Ignores failed lookups and results that carry no drone info.
            if (!bDroneInfo || !bSuccess)
                return;
            // When feature 8 is supported the serial is requested first and the upload waits for
            // snListener; otherwise the info is built and uploaded after CHECK_DELAY.
            if (ProductManager.getInstance().isFeatureSupported(8)) {
                DroneSnHelper.getInstance().requestVehicleIds();
                DroneSnHelper.getInstance().setSnCallback(snListener);
            } else {
                scheduleUpload(false);
                Log.d(TAG, "onGetApiLeve, startUploadDroneInfo");
            }
            // Product id 2 gets CameraParams and every other id gets ExtendedCameraParams; each is
            // created on first need and reused on later callbacks.
            if (ProductManager.getInstance().getProductId() == 2) {
                if (mCameraOptions == null) {
                    mCameraOptions = new CameraParams(MyApplication.getInstance().getContext());
                }
                CameraManager.getInstance().setCameraApi(mCameraOptions);
            } else {
                if (mExtendedCameraOptions == null) {
                    mExtendedCameraOptions = new ExtendedCameraParams(MyApplication.getInstance().getContext());
                }
                CameraManager.getInstance().setCameraApi(mExtendedCameraOptions);
            }
        }
    };
    private DroneSnHelper.SnCallback snListener = new DroneSnHelper.SnCallback() {
        @Override
        public void onResult(boolean success) {
            // The upload is queued first, but its task only builds the info CHECK_DELAY seconds
            // later, after the serial below has been stored in preferences and handed to the
            // product manager.
            if (success) {
                scheduleUpload(false);
                saveDroneSn(DroneSnHelper.getInstance().getDroneSn());
                ProductManager.getInstance().setDroneSN(DroneSnHelper.getInstance().getDroneSn());
                Log.d(TAG, "onGetSN success, startUploadDroneInfo");
            } else {
                Log.d(TAG, "onGetSN faild, sn is --- " + DroneSnHelper.getInstance().getDroneSn());
                /*
                 * Try to get SN again
                 */
                if (mRetry++ < MAX_SERIAL_RETRY) {
                    DroneSnHelper.getInstance().requestVehicleIds();
                    return;
                }
                // After the retries run out, only the "-1" serial triggers the fallback. The task
                // waits 5000 ms and scheduleUpload waits another CHECK_DELAY seconds, so the info
                // is built about 10 s later. Any other serial value gets no further attempt.
                if (TextUtils.equals(DroneSnHelper.getInstance().getDroneSn(), "-1")) {

                    /*
                     * Try uploadDroneInfo with connected ssid
                     */
                    scheduleTask(new TimerTask() {
                        @Override public void run() {
                            scheduleUpload(false);
                            Log.d(TAG, "OnGetSN fail, startUploadDroneInfo with ssid");
                        }
                    }, 5000);
                }
            }
        }
    };
    /**
     * Counts failed serial requests; nothing here resets it, so the retry allowance is shared by
     * every product-info round of this instance.
     */
    private int mRetry = 0;
    /**
     * One timer thread runs all delayed tasks in turn; releaseResources cancels it, and after that
     * scheduleTask drops new tasks.
     */
    private final Timer mTimer = new Timer();

    private ConnectionService(@NonNull Context context) {
        mContext = new WeakReference<>(context);
        Log.d(TAG, "--- ConnectionService --- keepRunning: " + mRunning);
        // A new instance always starts with mRunning false, so this setup runs once for each
        // instance that start creates.
        if (!mRunning) {
            mRunning = true;
            mUploadInfo = false;
            DroneLink.getInstance().startListening();
            startPing();
            // The heartbeat starts here only if a controller is already attached; later
            // attachments start it through the connect broadcast.
            if (UsbControllerHelper.getInstance().isConnected()) {
                startHeartbeat();
            }
            ProductManager.getInstance().addProductInfoListener(droneStateListener);
            registerRemoteReceiver();
            registerConnectivityReceiver();
            registerNetworkListener();
        }
    }

    /**
     * start this services, it is recommend that this method should be invoked only once. (invoked by Daemon.class)
     */
    public static void start(@NonNull Context context) {
        // Calls made while an instance exists are ignored, including their Context argument.
        if (sConnectionService == null) {
            sConnectionService = new ConnectionService(context);
        }
    }

    /**
     * invoked by Daemon.class, stops the services started by ConnectionService.start
     */
    public static void stop() {
        if (sConnectionService != null) {
            // Resources are released before the reference is cleared, so a following start creates
            // a new instance with its own timer and executors.
            sConnectionService.releaseResources();
            sConnectionService = null;
        }
    }

    private void startPing() {
        /**
         * start ping service
         */
        if (mExecutorService == null) {
            // The null check keeps a single ping loop. A ConfigCommand is dispatched with no
            // callback every PING_PERIOD seconds after START_DELAY, and is skipped while the
            // Context is gone.
            mExecutorService = Executors.newSingleThreadScheduledExecutor();
            mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override public void run() {
                    if (mContext.get() != null) {
                        ConfigCommand command = new ConfigCommand();
                        RequestRouter.dispatch(mContext.get(), command, null);
                    }
                }
            }, START_DELAY, PING_PERIOD, TimeUnit.SECONDS);
        }
    }

    private void startHeartbeat() {
        // Guarded so repeated connect broadcasts add no extra executors; stopHeartbeat clears the
        // field so a later connect can start a new one.
        if (mSchedule == null) {
            mSchedule = Executors.newSingleThreadScheduledExecutor();
            mSchedule.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    if (mContext != null && mContext.get() != null && UsbControllerHelper.getInstance().isConnected()) {
                        UsbControllerHelper.getInstance().requestCameraInfo();
                    }
                }

            }, START_DELAY, KEEP_ALIVE_PERIOD, TimeUnit.SECONDS);
        }
    }

    private void registerNetworkListener() {
        UsbControllerHelper.getInstance().addStatusListener(mNetworkListener);
    }

    private void registerRemoteReceiver() {
        if (mContext == null || mContext.get() == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        // Registered with the in-process LocalBroadcastManager, so only broadcasts sent through
        // that manager in this app reach it.
        LocalBroadcastManager.getInstance(mContext.get()).registerReceiver(
                mRemoteControllerReceiver, filter);
    }

    private void registerConnectivityReceiver() {
        if (mContext == null || mContext.get() == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes arrive as system broadcasts, so this receiver is registered on the
        // Context itself rather than on the local manager.
        mContext.get().registerReceiver(mNetworkStateIntentReceiver, intentFilter);
    }

    ///////////////////////////////// stop services ///////////////////////////////////

    private void releaseResources() {
        // Tear-down mirrors construction; cancelling mTimer discards queued upload tasks and makes
        // later scheduleTask calls fail quietly.
        DroneLink.getInstance().stop();
        stopPing();
        stopHeartbeat();
        mTimer.cancel();
        ProductManager.getInstance().removeProductInfoListener(droneStateListener);
        unregisterRemoteReceiver();
        unregisterConnectivityReceiver();
        unregisterNetworkListener();
        mRunning = false;
        Log.d(TAG, "--- release ---");
    }

    private void stopPing() {
        if (mExecutorService != null) {
            // shutdown lets a run already in progress finish but starts no more; the field is
            // cleared so startPing can create a fresh executor.
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    private void stopHeartbeat() {
        if (mSchedule != null) {
            mSchedule.shutdown();
            mSchedule = null;
        }
    }

    private void unregisterRemoteReceiver() {
        if (mContext != null && mContext.get() != null) {
            LocalBroadcastManager.getInstance(mContext.get())
                    .unregisterReceiver(mRemoteControllerReceiver);
        }
    }

    private void unregisterConnectivityReceiver() {
        if (mContext != null && mContext.get() != null) {
            mContext.get().unregisterReceiver(mNetworkStateIntentReceiver);
        }
    }

    private void unregisterNetworkListener() {
        UsbControllerHelper.getInstance().removeStatusListener(mNetworkListener);
    }

    ///////////////////////////////// upload drone info ///////////////////////////////////
    private void scheduleUpload(final boolean supportedSn) {
        // Each call queues its own task, and every caller here passes false. The info is rebuilt
        // from current state when the task runs, CHECK_DELAY * 1000 = 5000 ms later, and is stored
        // in mDroneInfo even when the upload conditions fail.
        scheduleTask(new TimerTask() {
            @Override public void run() {
                mDroneInfo = DroneInfoFactory.createDroneInfo(supportedSn);
                if (mDroneInfo != null && isNetworkAvailable()
                        && !TextUtils.isEmpty(mDroneInfo.getDroneVersion())) {
                    Log.d(TAG, "uploadDroneInfo, support sn :" + supportedSn +
                            ", the droneInfo is " + mDroneInfo);
                    uploadDroneInfo(mDroneInfo);
                }
            }
        }, CHECK_DELAY * 1000);
    }

    private void scheduleTask(TimerTask task, long delay) {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, which
            // happens after stop; catching it keeps late callbacks from crashing.
            mTimer.schedule(task, delay);
        } catch (IllegalStateException e) {
            Log.d(TAG, "timer cancelled, task not scheduled");
        }
    }

    /**
     * Both callers run on mTimer's one thread. Does nothing after a success, for null info or for
     * an empty serial.
     */
    private synchronized void uploadDroneInfo(DroneInfo droneInfo) {
        if (mUploadInfo) {
            return;
        }
        if (droneInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(droneInfo.getDroneSn())) {
            return;
        }
        try {
            // The response is read as JSON whose integer "message" field must equal 10000 for
            // success. Any other code or an empty response leaves mUploadInfo false, so a later
            // call can retry.
            String response = HttpHelper.getInstance().requestConnectDrone(DroneInfoFactory.toJson(droneInfo));
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                int code = object.getInt("message");
                if (code == 10000) {
                    Log.d(TAG, "message success");
                    mUploadInfo = true;
                } else {
                    Log.d(TAG, "message error");
                }
            } else {
                Log.d(TAG, "response is null ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////// store drone info ///////////////////////////////////

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        // Counts as available only when an active network exists and reports itself available; a
        // missing ConnectivityManager yields false.
        if (manager != null) {
            info = manager.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        }
        return false;
    }

    private void saveDroneSn(String serialStr) {
        // Stores under the DRONE-SN key whatever serial DroneSnHelper currently holds.
        PreferenceUtils.putString("DRONE-SN", serialStr);
    }
}
