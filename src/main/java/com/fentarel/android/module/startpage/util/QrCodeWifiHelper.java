/*
 * Turns a scanned QR code into Wi-Fi credentials and, depending on currentMode, either joins that
 * network through WifiHelper or asks UsbControllerHelper to bind a camera with them. handleQrCode
 * is the entry point: it stores the calling context in appContext and rejects unparseable codes
 * with a toast. Each connect path shows a progress dialog; on success it dismisses the dialog and
 * opens HomePageActivity, and on failure it shows a toast. The context is cast to BaseActivity
 * throughout. In device mode a local broadcast receiver, registered with appContext, offers a
 * second route to success.
 */
package com.fentarel.android.module.startpage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fentarel.android.module.startpage.activity.BaseActivity;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;

/**
 * Connects to a device using the credentials read from a QR code.
 */
public class QrCodeWifiHelper {

    public static int WIFI_CONNECT_MODE = 1;
    /**
     * The modes are told apart by value: WIFI_CONNECT_MODE is 1 and DEVICE_CONNECT_MODE keeps the
     * int default 0, so currentMode starts in Wi-Fi mode.
     */
    public static int DEVICE_CONNECT_MODE;
    public static int currentMode = WIFI_CONNECT_MODE;
    /**
     * Set on every handleQrCode call and read by the receiver and by register/unregister, so those
     * depend on handleQrCode having run first.
     */
    private static Context appContext;

    private static BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // The connected broadcast finishes a device-mode attempt; the receiver is removed
            // before navigating so a repeated broadcast is not delivered again.
            if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)) {
                unregisterConnectReceiver();
                ((BaseActivity) appContext).dismissLoadingDialog();
                ((BaseActivity) appContext).navigateTo(context, HomePageActivity.class);
            } else if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE".equals(action)) {
            }
        }
    };


    /**
     * Returns {ssid, password}, or null for empty input or an unrecognized format.
     */
    public static String[] parseCredentials(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            return null;
        }
        String ssidStr, password;
        String[] credentials = null;
        // SSID:<ssid> Password:<password>
        if (qrCode.startsWith("SSID:") && qrCode.contains("Password:")) {
            int delimeterIndex = qrCode.indexOf("Password:");
            // 5 is the length of "SSID:"; for "SSID:Cam1 Password:abc123" delimeterIndex is 10,
            // and "Cam1 " is trimmed to "Cam1".
            ssidStr = qrCode.substring(5, delimeterIndex).trim();
            // 9 is the length of "Password:", giving "abc123" in the example; this form wins even
            // when the code also contains a comma.
            password = qrCode.substring(delimeterIndex + 9, qrCode.length()).trim();
            credentials = new String[]{ssidStr, password};
        } else if (qrCode.indexOf(",") != -1) {
            // <ssid>,<password>
            ssidStr = qrCode.split(",", 2)[0];
            // The limit of 2 splits only at the first comma, so "Cam1,pa,ss" gives "Cam1" and
            // "pa,ss", and "Cam1," gives an empty password.
            password = qrCode.split(",", 2)[1];
            credentials = new String[]{ssidStr, password};
        }
        return credentials;
    }


    public static void handleQrCode(final Context context, String qrCode) {
        appContext = context;
        String[] credentials = parseCredentials(qrCode);
        // Null covers both empty input and unrecognized formats; no connect path is started.
        if (credentials == null) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.str_qrcode_invalid));
            return;
        }
        if (currentMode == WIFI_CONNECT_MODE) {
            // The raw code is passed on and parsed again by the chosen path.
            connectWifi(context, qrCode);
        } else if (currentMode == DEVICE_CONNECT_MODE) {
            connectRemoteDevice(context, qrCode);
        }
    }


    public static void connectWifi(final Context context, String qrCode) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Checked before parsing; with Wi-Fi off the attempt ends with a toast and no dialog.
        if (!wifiManager.isWifiEnabled()) {
            ToastUtils.getInstance().showToast(context, ((BaseActivity) context).getResources().getString(R.string.str_connect_fail_enabled_wifi));
            return;
        }
        // Non-null when reached through handleQrCode, which has already parsed the same string.
        String[] credentials = parseCredentials(qrCode);
        final String ssid = credentials[0];
        final String password = credentials[1];

        ((BaseActivity) context).showProgressDialog(context.getResources().getString(R.string.str_connecting_wifi), 30000);
        // WifiHelper.connect sleeps while scanning and retrying, so it runs on its own thread
        // rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getInstance registers WifiHelper's receiver; onConnected and onConnectFailed
                // arrive later from that receiver or from its timeout executor, not from this
                // thread.
                WifiHelper.getInstance(context).connect(ssid, password, new WifiHelper.ConnectCallback() {
                    @Override
                    public void onConnected() {
                        ((BaseActivity) context).dismissLoadingDialog();
                        ((BaseActivity) context).navigateTo(context, HomePageActivity.class);
                    }

                    @Override
                    public void onConnectFailed() {
                        ((BaseActivity) context).dismissLoadingDialog();
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.getInstance().showToast(context, ((BaseActivity) context).getResources().getString(R.string.str_connect_fail));
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public static void connectRemoteDevice(final Context context, String qrCode) {
        String[] credentials = parseCredentials(qrCode);
        final String ssid = credentials[0];
        final String password = credentials[1];

        // Registered before bindCamera, so the connected broadcast and the listener below are both
        // in place to finish the attempt.
        registerConnectReceiver();
        ((BaseActivity) context).showProgressDialog(context.getResources().getString(R.string.str_connecting_wifi), 30000);
        UsbControllerHelper.getInstance().bindCamera(ssid, password);
        UsbControllerHelper.getInstance().addStatusListener(new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onBindResult(boolean success, String msg) {
                super.onBindResult(success, msg);
                // One answer per scan: later binds (another scan, the camera list) are not this one's.
                UsbControllerHelper.getInstance().removeStatusListener(this);
                if(success){
                    // A successful bind still waits for DeviceHelper to report a connection; if it
                    // is not connected yet, the dialog stays and the connected broadcast handles
                    // navigation.
                    if (DeviceHelper.getInstance().isConnected()) {
                        unregisterConnectReceiver();
                        ((BaseActivity) context).dismissLoadingDialog();
                        ((BaseActivity) context).navigateTo(context, HomePageActivity.class);
                    }
                }else{
                    //bind error
                    unregisterConnectReceiver();
                    ((BaseActivity) context).dismissLoadingDialog();
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.getInstance().showToast(context, ((BaseActivity) context).getResources().getString(R.string.str_connect_fail));
                        }
                    });
                }
            }
        });
    }

    private static void registerConnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectedReceiver, filter);
    }

    private static void unregisterConnectReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectedReceiver);
    }
}
