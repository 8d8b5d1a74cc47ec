/*
 * Wires up the app's global managers at startup and tears them down again, keeping the application
 * Context in a static field. init() stores the context, starts the link, product, Wi-Fi, USB
 * controller, device, tip, camera, storage, home and cache-recorder managers, and registers an
 * in-process broadcast receiver. release() unregisters that receiver, releases several of those
 * managers and clears the context. The receiver maps remote-controller connect and disconnect
 * broadcasts to the camera's push-stream mode, and remote-device connect and disconnect broadcasts
 * to its frame loop, so camera state follows connection events after init.
 */
package com.fentarel.android.ob.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.product.DroneTipManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.VideoCacheRecorder;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.net.DroneLink;

/**
 * Static wiring of the app-wide managers. init() must run before getContext() or getString()
 * return anything useful.
 */
public class GeneralHelper {

    private static Context appContext;
    private static final String TAG = "GeneralHelper";

    /**
     * Registered only through LocalBroadcastManager, so it sees broadcasts sent inside this
     * process, not system-wide ones; a null, empty or unlisted action falls through without
     * effect.
     */
    private static BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "mStatusReceiver action is : " + action);
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                        CameraManager.getInstance().setPushStreamMode(true);
                        break;
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                        CameraManager.getInstance().setPushStreamMode(false);
                        break;
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                        CameraManager.getInstance().setFrameLoopOn(true);
                        break;
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                        CameraManager.getInstance().setFrameLoopOn(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public static void init(Context context) {
        appContext = context;

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");

        DroneLink.getInstance().init(context);
        ProductManager.getInstance().init(appContext);
        WifiHelper.getInstance().init(appContext);
        UsbControllerHelper.getInstance().init(appContext);
        DeviceHelper.getInstance().init(appContext);

        DroneTipManager.getInstance().setContext(appContext);
        CameraManager.getInstance().init(appContext);
        // The frame loop starts off and is turned on only when a remote-device-connected broadcast
        // arrives later.
        CameraManager.getInstance().setFrameLoopOn(false);
        CameraManager.getInstance().setCodec("rtsp://192.168.42.1/live");
        //判断遥控器是否连接,如果连接，就启动视频流push
        CameraManager.getInstance().setPushStreamMode(UsbControllerHelper.getInstance().isConnected());
        //注册相机拍照录像回传事件
        StorageManager.getInstance().registerSdkListeners();

        // Registration comes after the push-stream mode is set from the controller's current
        // state, so the initial value comes from polling and later changes come from broadcasts.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, filter);
        DynamicHomeManager.getInstance().init();
        //无卡录像
        VideoCacheRecorder.getInstance().registerListeners();

        Log.d(TAG, "GeneralHelper init");
    }

    public static void release() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);

        WifiHelper.getInstance().release();
        UsbControllerHelper.getInstance().release();
        DeviceHelper.getInstance().release();
        DroneTipManager.getInstance().release();
        ProductManager.getInstance().release();
        //无卡录像
        VideoCacheRecorder.getInstance().unregisterListeners();
        StorageManager.getInstance().release();
        // Cleared last, after the receiver was unregistered with it; afterwards getString()
        // returns an empty string and getContext() returns null until init() runs again.
        appContext = null;
        Log.d(TAG, "GeneralHelper release");
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Resolves a string resource id through the stored context; before init() or after release()
     * it returns an empty string instead of failing.
     */
    public static String getString(int value) {
        if (appContext != null) {
            Resources res = appContext.getResources();
            return res.getString(value);
        } else return "";
    }
}
