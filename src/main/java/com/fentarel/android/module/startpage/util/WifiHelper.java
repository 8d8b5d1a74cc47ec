/*
 * Joins a named Wi-Fi network as a single shared instance and reports the outcome through a
 * ConnectCallback. connect blocks its thread: it scans up to three times for the SSID, picks WEP,
 * WPA or open security from the scan result, queues a 10-second timeout, then adds and enables a
 * WifiConfiguration up to five times until the current SSID looks like a device SSID. The outcome
 * arrives later: the receiver calls onConnected when the network state shows the target SSID or a
 * remote-device broadcast comes in, while ConnectTimeoutTask calls onConnectFailed and removes the
 * added network. The success paths shut down timeoutExecutor so the queued timeout is dropped.
 * Both end paths unregister the receiver, and getInstance registers it again.
 */
package com.fentarel.android.module.startpage.util;

import fentarel.utils.log.AppLog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connects the phone to a device's Wi-Fi access point.
 */
public class WifiHelper {
    /**
     * Created once with the first context passed to getInstance; later contexts only register the
     * receiver.
     */
    private static WifiHelper instance;
    private WifiManager wifiManager;
    /**
     * SSID of the current attempt as passed to connect, unquoted; the receiver matches the
     * connected network against it.
     */
    private String targetSsid;
    /**
     * The context the singleton was created with; isWifiConnected and getCurrentSsid get system
     * services from it.
     */
    Context context;
    /**
     * Replaced by each connect call, so only the latest attempt's callback is invoked.
     */
    ConnectCallback connectCallback;
    /**
     * Non-null while a connect attempt is waiting on its 10 s timeout. The success and timeout
     * paths shut it down and null it under lock.
     */
    private ScheduledExecutorService timeoutExecutor;
    /**
     * The context that registered wifiReceiver, kept so unregistration goes through the same one.
     */
    private Context receiverContext;
    private final Object lock = new Object();
    /**
     * Rebuilt by every scanNetworks call; connect iterates it right after scanning.
     */
    private ArrayList<ScanResult> scanResults;

    /**
     * Id returned by addNetwork in the last tryConnect; the timeout removes this network.
     */
    int networkId;
    private boolean receiverRegistered = false;
    /**
     * An empty array makes matchesPrefix accept every non-null SSID.
     */
    private String[] ssidPrefixes = new String[0];

    /**
     * Set by every tryConnect; removeSavedNetwork acts only once a configuration has been built.
     */
    private WifiConfiguration pendingConfig;
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NETWORK_STATE_CHANGED and the remote-device action are handled; the scan, Wi-Fi
            // state and supplicant actions in the filter fall to default.
            switch (intent.getAction()) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        String wifiSsid = connectionInfo.getSSID();
                        if (wifiSsid.length() > 0) {
                            // getSSID gives a quoted name; dropping only the first character
                            // leaves the closing quote, which contains() tolerates: "\"Mantis01\""
                            // becomes "Mantis01\"" and still contains "Mantis01".
                            wifiSsid = wifiSsid.substring(1);

                            if (!TextUtils.isEmpty(targetSsid) && wifiSsid.contains(targetSsid)) {
                                // A null executor means no attempt is pending (timed out or
                                // already reported), so a later connection to the same SSID does
                                // not fire the callback again.
                                if (timeoutExecutor == null) {
                                    break;
                                }
                                synchronized (lock) {
                                    // shutdownNow drops the queued ConnectTimeoutTask, so
                                    // onConnectFailed does not follow this success.
                                    timeoutExecutor.shutdownNow();
                                    timeoutExecutor = null;
                                }
                                if (connectCallback != null) {
                                    connectCallback.onConnected();
                                    unregisterWifiReceiver();
                                }
                            }
                        }
                    }
                    break;
                // This broadcast counts as success without checking the SSID and, unlike the
                // network-state path, without requiring a pending timeout.
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                    synchronized (lock) {
                        if (timeoutExecutor != null) {
                            timeoutExecutor.shutdownNow();
                            timeoutExecutor = null;
                        }
                    }
                    if (connectCallback != null) {
                        connectCallback.onConnected();
                        unregisterWifiReceiver();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private WifiHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Requests that Wi-Fi be turned on when it is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    private IntentFilter intentFilter;

    private void registerWifiReceiver(Context context) {
        // The flag keeps repeated getInstance calls from registering the same receiver twice.
        if (!receiverRegistered) {
            receiverRegistered = true;
            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
            receiverContext = context;
            context.registerReceiver(wifiReceiver, intentFilter);
        }
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered && wifiReceiver != null) {
            receiverRegistered = false;
            // Exceptions are swallowed, so unregistering a receiver that is no longer registered
            // does not throw.
            try {
                receiverContext.unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
            }
        }
    }

    public static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        // Runs on every call, including the first, so a new attempt after a success or a timeout
        // is listened for again.
        instance.registerWifiReceiver(context);
        return instance;
    }

    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public boolean disconnectWifi() {
        return wifiManager.disconnect();
    }

    public ArrayList<ScanResult> scanNetworks() {
        // A new list is built on each call, so lists returned earlier are not changed.
        scanResults = new ArrayList<>();
        scanResults.clear();
        List<ScanResult> rawScanResults = wifiManager.getScanResults();
        if (rawScanResults != null) {
            boolean currentSsidEmpty;
            // The network the phone is already on is left out of the results, compared after its
            // quotes are stripped.
            String currentSsid = getCurrentSsid();
            if (!TextUtils.isEmpty(currentSsid)){
                if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
                    currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
                }
            }
            currentSsidEmpty = TextUtils.isEmpty(currentSsid);
            if (currentSsidEmpty) {
                // Entries need a non-empty SSID that passes matchesPrefix.
                for (int k = 0; k < rawScanResults.size(); k++) {
                    if (matchesPrefix(rawScanResults.get(k).SSID) && !TextUtils.isEmpty(rawScanResults.get(k).SSID)) {
                        scanResults.add(rawScanResults.get(k));
                    }
                }
            } else {
                for (int k = 0; k < rawScanResults.size(); k++) {
                    if (matchesPrefix(rawScanResults.get(k).SSID) && !currentSsid.equals(rawScanResults.get(k).SSID) && !TextUtils.isEmpty(rawScanResults.get(k).SSID)) {
                        scanResults.add(rawScanResults.get(k));
                    }
                }
            }
        }
        return scanResults;
    }

    /**
     * Queues one ConnectTimeoutTask 10 s out on a new executor, shutting down any executor left
     * from a previous attempt so its queued task is dropped.
     */
    private void scheduleTimeout() {
        // Under lock because the receiver and the timeout task also null this field under the same
        // lock.
        synchronized (lock) {
            if (timeoutExecutor != null) {
                timeoutExecutor.shutdownNow();
            }
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            timeoutExecutor.schedule(new ConnectTimeoutTask()
                    , 10L, TimeUnit.SECONDS);
        }
    }

    /**
     * Sleeps up to about 1.5 s while scanning and up to 5 s while retrying; returns true only if
     * the current SSID equals ssid exactly, while the callback reports the outcome separately.
     */
    public boolean connect(String ssid, String password, ConnectCallback callback) {
        // An empty password returns false at once, before the callback is stored.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password))
            return false;
        targetSsid = ssid;
        connectCallback = callback;
        if (isWifiConnected()){disconnectWifi();};
        // 0 = WEP, 1 = WPA, 2 = open
        int selectedSecurityType = 1;
        int repeat = 3;
        boolean supportedSsid = false;

        while (repeat > 0) {
            --repeat;
            scanNetworks();
            for (ScanResult result : scanResults) {
                // Exact, case-sensitive match on the scanned SSID; the first match decides the
                // security type.
                if (!TextUtils.isEmpty(result.SSID) && result.SSID.equals(ssid)) {
                    Log.d("WifiHelper", "Found matching SSID");
                    supportedSsid = true;
                    // WEP is tested before WPA: "[WPA2-PSK-CCMP][ESS]" gives 1, and capabilities
                    // with neither, such as "[ESS]", give 2 (open).
                    if (result.capabilities.toLowerCase().indexOf("wep") != -1) {
                        selectedSecurityType = 0;
                    } else if (result.capabilities.toLowerCase().indexOf("wpa") != -1) {
                        selectedSecurityType = 1;
                    } else {
                        selectedSecurityType = 2;
                    }
                    break;
                }
            }
            if (supportedSsid) {
                break;
            } else {
                try {
                    // 500 ms between scans; with no match the method returns false after three
                    // scans, about 1.5 s, with no timeout queued and no callback called.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        if (!supportedSsid) {
            Log.d("WifiHelper", "No matching SSID was found");
            return false;
        } else {
            // The 10 s timeout starts before the connect retries, so their time counts against it.
            scheduleTimeout();
        }
        int retryTimes = 5;
        while (retryTimes > 0) {
            --retryTimes;
            // True only means enableNetwork accepted the request; the loop then polls up to 1 s (5
            // × 200 ms) for the current SSID to look like a device SSID.
            if (tryConnect(wifiManager, ssid, password, selectedSecurityType)) {
                int extraTimes = 5;
                String deviceIdentify = "";
                while (extraTimes > 0) {
                    --extraTimes;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    deviceIdentify = getCurrentSsid();
                    if (isDeviceSsid(deviceIdentify)) {
                        break;
                    }
                    Log.d("WifiHelper", "waiting longer to get expected SSID");
                }
                // Stops retrying once a device SSID is seen; otherwise the next tryConnect removes
                // the network and adds it again.
                if (isDeviceSsid(deviceIdentify)) {
                    break;
                }
            }
            else{
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                Log.d("WifiHelper", "retry for wifi connecting");
            }
        }
        // Needs an exact match with the unquoted ssid, whereas isDeviceSsid above only checks a
        // prefix.
        return ssid.equals(getCurrentSsid());
    }

    /**
     * Returns an unquoted SSID, preferring a device SSID from NetworkInfo, then from WifiInfo,
     * then any non-empty NetworkInfo SSID, and last the WifiInfo value, which may be empty.
     */
    private String getCurrentSsid() {
        String networkInfoSsid = "";
        String connectionInfoSsid = "";
        if (context != null) {
            // NetworkInfo extra info is read only above API 26; below that only WifiInfo supplies
            // the name.
            if (Build.VERSION.SDK_INT > 26) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()
                            && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkInfoSsid = networkInfo.getExtraInfo();
                    }
                }
            }

            try {
                WifiInfo connectionInfo = getConnectionInfo();
                if (connectionInfo != null) {
                    connectionInfoSsid = connectionInfo.getSSID();
                }
            } catch (Exception e) {
            }

            if (!TextUtils.isEmpty(networkInfoSsid)) {
                if (networkInfoSsid.length() > 1) {
                    // Example: extra info "\"C23_AB\"" becomes "C23_AB", which matches the C23
                    // prefix and is returned.
                    if (networkInfoSsid.startsWith("\"")
                            && networkInfoSsid.endsWith("\"")) {
                        networkInfoSsid = networkInfoSsid.substring(1, networkInfoSsid.length() - 1);
                    }
                }
                if (isDeviceSsid(networkInfoSsid)) {
                    return networkInfoSsid;
                }
            }

            if (!TextUtils.isEmpty(connectionInfoSsid)) {
                if (connectionInfoSsid.length() > 1) {
                    if (connectionInfoSsid.startsWith("\"")
                            && connectionInfoSsid.endsWith("\"")) {
                        connectionInfoSsid = connectionInfoSsid.substring(1, connectionInfoSsid.length() - 1);
                    }
                }
                if (isDeviceSsid(connectionInfoSsid)) {
                    return connectionInfoSsid;
                }
            }
        }

        // When neither source looks like a device, a non-empty NetworkInfo SSID still wins over
        // WifiInfo.
        if (!TextUtils.isEmpty(networkInfoSsid)) {
            return networkInfoSsid;
        }

        return connectionInfoSsid;
    }

    /**
     * Case-insensitive prefix test: "v18s_01" and "V18S-01" both match.
     */
    private boolean isDeviceSsid(String ssid) {
        boolean deviceSsid = false;
        if (TextUtils.isEmpty(ssid)) {
            return deviceSsid;
        }
        return ((ssid.toLowerCase().startsWith("Mantis".toLowerCase())
                || ssid.toLowerCase().startsWith("v18s".toLowerCase()))
                || ssid.toLowerCase().startsWith("C23".toLowerCase()))
                || ssid.toLowerCase().startsWith("IONL1P".toLowerCase());
    }

    private WifiInfo getConnectionInfo() {
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    private boolean matchesPrefix(String ssid) {
        if (ssid == null) {
            return false;
        } else if (ssidPrefixes.length <= 0) {
            return true;
        } else {
            // Quotes are stripped only for the prefix test.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            for (String prefix : ssidPrefixes) {
                if (ssid.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The password is quoted here; the SSID must arrive already quoted, as tryConnect supplies it.
     */
    private WifiConfiguration createConfiguration(String ssid, String pass, int sec) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = ssid;
        // sec 2 (open): index 0 of allowedKeyManagement is KeyMgmt.NONE.
        if (sec == 2) {
            config.wepKeys[0] = "";
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        }
        // sec 0 (WEP): the quoted password becomes key 0, shared-key authentication (index 1) and
        // all four group ciphers are allowed.
        if (sec == 0) {
            config.wepKeys[0] = "\"" + pass + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(0);
            config.allowedGroupCiphers.set(1);
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        }
        // sec 1 (WPA): the quoted password is the pre-shared key, with WPA_PSK key management
        // (index 1), TKIP and CCMP ciphers and the RSN protocol; status 2 is Status.ENABLED.
        if (sec == 1) {
            config.preSharedKey = "\"" + pass + "\"";
            config.allowedAuthAlgorithms.set(0);
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(3);
            config.allowedKeyManagement.set(1);
            config.allowedPairwiseCiphers.set(1);
            config.allowedPairwiseCiphers.set(2);
            config.allowedProtocols.set(1);
            config.status = 2;
        }

        return config;
    }

    private boolean tryConnect(WifiManager manager, String ssid, String pass, int sec) {
        AppLog.logErrorWithTag("WifiHelper","ssid:"+ssid+"  type:"+sec);
        // Adds quotes only when neither end has one; "Mantis01" becomes "\"Mantis01\"", the form
        // that findConfiguredNetwork compares against.
        if (!ssid.startsWith("\"") && !ssid.endsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        pendingConfig = createConfiguration(ssid, pass, sec);
        if (pendingConfig == null) return false;
        // A saved entry with the same quoted SSID is removed so the new credentials replace it.
        WifiConfiguration savedNet = findConfiguredNetwork(manager, ssid);
        if (savedNet != null) {
            manager.removeNetwork(savedNet.networkId);
        }
        networkId = manager.addNetwork(pendingConfig);
        // disableOthers is true, so this network is enabled alone; the result only says whether
        // the request was accepted.
        return manager.enableNetwork(networkId, true);
    }

    private void removeSavedNetwork(WifiManager manager) {
        if (pendingConfig != null) {
            // Removes the network added by the latest tryConnect and saves the configuration.
            manager.removeNetwork(networkId);
            manager.saveConfiguration();
        }
    }

    public WifiConfiguration findConfiguredNetwork(WifiManager manager, String ssid) {
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs == null) return null;
        for (WifiConfiguration conf : configs) {
            // Exact comparison against each saved configuration's SSID; null entries are skipped.
            if (conf != null && ssid.equals(conf.SSID)) {
                return conf;
            }
        }
        return null;
    }

    /**
     * Queued by scheduleTimeout; runs on the executor thread 10 s after the attempt starts unless
     * a success path shut that executor down first.
     */
    private class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                if (timeoutExecutor != null) {
                    // shutdown, not shutdownNow: this task is running on that executor, and
                    // shutdown lets it finish.
                    timeoutExecutor.shutdown();
                    timeoutExecutor = null;
                }
            }
            // With no callback stored, nothing is reported and the added network stays saved.
            if (connectCallback != null) {
                Log.d("fentarel1", "connecting timeout");
                connectCallback.onConnectFailed();
                // The added network is removed from the saved list after the caller has been told.
                removeSavedNetwork(wifiManager);
                unregisterWifiReceiver();
            }
        }
    }

    public interface ConnectCallback {
        void onConnected();

        void onConnectFailed();
    }


}
