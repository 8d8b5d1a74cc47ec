/*
 * Watches system Wi-Fi connection changes for camera networks, recognised by four case-insensitive
 * SSID prefixes, and announces connect and disconnect with local broadcasts. init stores the
 * Context, obtains WifiManager and registers a receiver that release unregisters. When a camera
 * network connects while no USB controller is connected, Wi-Fi binding is requested and DroneLink
 * is asked to reconnect. UsbControllerHelper also reads getSsid and isCameraConnected to decide
 * its own binding on USB events.
 */
package com.fentarel.android.ob.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.sdk.net.DroneLink;
import fentarel.android.ota.util.NetworkUtil;

public class WifiHelper {
    private final String logTag = "WifiHelper";
    private static WifiHelper instance;
    private WifiManager wifiManager;
    private boolean wasConnected;
    private Context context;
    /**
     * WIFI_STATE_CHANGED is registered in init but ignored; only NETWORK_STATE_CHANGED drives
     * broadcasts.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                return;
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (WifiHelper.this.isCameraConnected()) {
                        // wasConnected pairs the broadcasts: a disconnect is announced only after
                        // a camera connect was announced, and only once per connect.
                        wasConnected = true;
                        Log.d(logTag, "sendBroadcast : ACTION_CONNECTED_SYSTEM_WIFI");
                        LocalBroadcastManager.getInstance(WifiHelper.this.context).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI"));
                        startOtaIfNeeded();
                    }
                } else if (info.getState().equals(NetworkInfo.State.DISCONNECTED) && wasConnected) {
                    Log.d(logTag, "sendBroadcast : ACTION_DISCONNECTED_SYSTEM_WIFI");
                    LocalBroadcastManager.getInstance(WifiHelper.this.context).sendBroadcast(new Intent("com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI"));
                    wasConnected = false;
                }
            }
        }
    };

    public static WifiHelper getInstance() {
        if (null == instance) {
            instance = new WifiHelper();
        }

        return instance;
    }

    private WifiHelper() {
    }

    /**
     * Returns null before init and after release, which getSsid treats as an empty source.
     */
    private WifiInfo getWifiInfo() {
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        } else {
            return null;
        }
    }

    /**
     * Prefers a camera SSID, checking ConnectivityManager's extra info first, only on API levels
     * above O, then WifiManager's SSID, each unquoted. If neither matches, it returns the
     * connectivity value when non-empty, otherwise the WifiManager value, which may be a
     * non-camera name; without a Context both stay "" and "" is returned.
     */
    public String getSsid() {
        String realSsid = "";
        String deprecatedSsid = "";
        if (this.context != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            realSsid = info.getExtraInfo();
                        }
                    }
                }
            }

            // Any exception from the WifiManager lookup is swallowed, leaving that source empty.
            try {
                WifiInfo wifiInfo = getWifiInfo();
                if (wifiInfo != null) {
                    deprecatedSsid = wifiInfo.getSSID();
                }
            } catch (Exception ignore) {

            }

            if (!TextUtils.isEmpty(realSsid)) {
                // Removes one surrounding pair of quotes, so "\"Cam1\"" becomes "Cam1"; a lone
                // quote character of length 1 is kept.
                if (realSsid.length() > 1 && realSsid.startsWith("\"") && realSsid.endsWith("\"")) {
                    realSsid = realSsid.substring(1, realSsid.length() - 1);
                }

                if (isCameraSsid(realSsid)) {
                    Log.d(logTag, "getSSid() is : " + realSsid);
                    return realSsid;
                }
            }

            if (!TextUtils.isEmpty(deprecatedSsid)) {
                if (deprecatedSsid.length() > 1 && deprecatedSsid.startsWith("\"") && deprecatedSsid.endsWith("\"")) {
                    deprecatedSsid = deprecatedSsid.substring(1, deprecatedSsid.length() - 1);
                }

                if (isCameraSsid(deprecatedSsid)) {
                    Log.d(logTag, "getSSid() is : " + deprecatedSsid);
                    return deprecatedSsid;
                }
            }
        }

        if (!TextUtils.isEmpty(realSsid)) {
            return realSsid;
        } else {
            return deprecatedSsid;
        }
    }

    /**
     * An empty SSID gives false without the prefix test.
     */
    public boolean isCameraConnected() {
        String ssid = getSsid();
        boolean usable = false;
        if (!TextUtils.isEmpty(ssid)) {
            Log.d(logTag, "The connected ssid is : " + ssid);
            usable = isCameraSsid(ssid);
        }

        Log.d(logTag, "isCameraConnected : " + usable);
        return usable;
    }

    private boolean isCameraSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }

        boolean result = false;
        if (ssid.toLowerCase().startsWith("Mantis".toLowerCase())
        || ssid.toLowerCase().startsWith("v18s".toLowerCase())
                || ssid.toLowerCase().startsWith("C23".toLowerCase())
                || ssid.toLowerCase().startsWith("IONL1P".toLowerCase())) {
            result = true;
        }
        return result;
    }

    /**
     * A null context returns without registering anything; the receiver stays registered until
     * release.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.context.registerReceiver(wifiReceiver, filter);
    }

    public void release() {
        if (context != null) {
            context.unregisterReceiver(wifiReceiver);
        }
        wifiManager = null;
        context = null;
    }

    /**
     * With USB connected, binding is left to UsbControllerHelper's connect and disconnect
     * handling, so nothing happens here.
     */
    private void startOtaIfNeeded() {
        if (UsbControllerHelper.getInstance().isConnected()) {
            //has connected usb, the flow will fall to UsbControllerHelper
        } else {
            //only connected wifi
            NetworkUtil.bindToWifiNetwork(context, () -> disconnectSdk());
        }
    }

    private static void disconnectSdk() {
        DroneLink.getInstance().reconnect();
    }
}
