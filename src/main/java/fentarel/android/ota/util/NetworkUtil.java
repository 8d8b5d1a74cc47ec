/*
 * Helpers that check connectivity, fetch a URL's text, and steer the process onto a Wi-Fi network.
 * The check and fetch methods try the default network first. When none is connected, they request
 * a cellular network with internet capability and finish on a background thread. Results arrive
 * through the supplied callback, often on a worker thread rather than the caller's. The Wi-Fi
 * helpers keep at most one outstanding request in a shared static field and release it before each
 * new request and on unbind.
 */
package fentarel.android.ota.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import fentarel.android.ota.callback.SimpleResultCallback;

public class NetworkUtil {
    /**
     * The Wi-Fi request currently registered, or null; releaseWifiRequest unregisters it so that
     * repeated binds do not stack requests.
     */
    private static ConnectivityManager.NetworkCallback wifiCallback;

    @TargetApi(21)
    private static void releaseWifiRequest(ConnectivityManager manager) {
        if (wifiCallback == null || manager == null) {
            return;
        }
        try {
            // Unregistering throws for a callback the manager no longer holds; the field is
            // cleared either way.
            manager.unregisterNetworkCallback(wifiCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        wifiCallback = null;
    }
    /**
     * A connected default network reports true at once, without contacting any host. Otherwise,
     * with CHANGE_NETWORK_STATE granted on API 21 or later, it requests a cellular network and
     * reports whether a fixed host name resolves on it. Without the permission, or below API 21,
     * it reports false.
     */
    public static void checkBaiduReachable(Context context, final SimpleResultCallback<Boolean> callback) {
        try {
            probeDefaultNetwork(context);
            callback.onResult(true);
            return;
        } catch (UnknownHostException e) {
            //continue
        }
        if (context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            callback.onResult(false);
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            // The connected flag settles a race between the system's onAvailable and a 3-second
            // timer: whichever sets it first acts, and the other returns. Example: a network that
            // arrives at 1 s wins, the timer's compareAndSet at 3 s fails, and no false is
            // reported.
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                final AtomicBoolean connected = new AtomicBoolean(false);

                {
                    // The timer thread starts in the instance initializer, so it runs from
                    // construction, just before requestNetwork. If nothing has arrived, it calls
                    // onUnavailable on its own thread.
                    new Thread() {
                        @Override
                        public void run() {
                            SystemClock.sleep(3000);
                            if (connected.compareAndSet(false, true)) {
                                //cellular network error
                                onUnavailable();
                            }
                        }
                    }.start();
                }

                @TargetApi(21)
                @Override
                public void onUnavailable() {
                    // Reports false and withdraws the request, so the system stops looking for a
                    // cellular network.
                    callback.onResult(false);
                    try {
                        manager.unregisterNetworkCallback(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @TargetApi(21)
                @Override
                public void onAvailable(final Network network) {
                    if (!connected.compareAndSet(false, true)) {
                        return;
                    }
                    // The lookup thread takes over unregistering this callback once it finishes.
                    pingBaiduAsync(network, this, manager, callback);
                }
            };

            manager.requestNetwork(request, networkCallback);
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Ping baidu async
     *
     * @param network         The network to test
     * @param networkCallback The associated callback object
     * @param manager         The connectivity manager
     * @param callback        The result receiver
     */
    @TargetApi(21)
    private static void pingBaiduAsync(final Network network, final ConnectivityManager.NetworkCallback networkCallback,
                                       final ConnectivityManager manager, final SimpleResultCallback<Boolean> callback) {
        // Resolves the host through the given network rather than the process default, so the
        // answer reflects that cellular link. The finally block unregisters the request on success
        // and failure alike.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    //try cellular network
                    network.getByName("www.baidu.com");
                    callback.onResult(true);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    callback.onResult(false);
                } finally {
                    try {
                        manager.unregisterNetworkCallback(networkCallback);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Same strategy as checkBaiduReachable, but this fetches the URL's body and reports it as a
     * string, or null on failure.
     */
    public static void fetchContent(final Context context, final String url, final SimpleResultCallback<String> callback) {
        try {
            // A connected default network is used through plain URL.openConnection, with no
            // request to unregister.
            probeDefaultNetwork(context);
            //try default network
            httpGetAsync(true, null, null, null, url, callback);
            return;
        } catch (UnknownHostException e) {
            //continue
        } catch (Exception e) {
            callback.onResult(null);
            return;
        }
        if (context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            callback.onResult(null);
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                final AtomicBoolean connected = new AtomicBoolean(false);

                {
                    new Thread() {
                        @Override
                        public void run() {
                            SystemClock.sleep(3000);
                            if (connected.compareAndSet(false, true)) {
                                //cellular network error
                                onUnavailable();
                            }
                        }
                    }.start();
                }

                @TargetApi(21)
                @Override
                public void onAvailable(final Network network) {
                    if (!connected.compareAndSet(false, true)) {
                        return;
                    }
                    // Passes this callback and the manager so that the fetch thread unregisters
                    // the request when done.
                    httpGetAsync(false, network, this, manager, url, callback);
                }

                @TargetApi(21)
                @Override
                public void onUnavailable() {
                    callback.onResult(null);
                    try {
                        manager.unregisterNetworkCallback(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            manager.requestNetwork(request, networkCallback);
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Runs the GET on a new thread, through the given network when isDefaultNetwork is false. The
     * body is collected in 1 KB reads and decoded with the platform default charset. An
     * IOException, including a malformed URL or an error status that makes getInputStream throw,
     * reports null.
     */
    @TargetApi(21)
    private static void httpGetAsync(final boolean isDefaultNetwork, final Network network,
                                     final ConnectivityManager.NetworkCallback networkCallback, final ConnectivityManager manager,
                                     final String urlToFetch, final SimpleResultCallback<String> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlToFetch);
                    HttpURLConnection conn;
                    if (isDefaultNetwork) {
                        conn = (HttpURLConnection) url.openConnection();
                    } else {
                        conn = (HttpURLConnection) network.openConnection(url);
                    }
                    conn.setRequestMethod("GET");
                    String content;
                    try {
                        InputStream is = conn.getInputStream();
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) != -1) {
                                baos.write(buffer, 0, length);
                            }
                            content = baos.toString();
                        } finally {
                            is.close();
                        }
                    } finally {
                        // The stream is closed before disconnecting, and both happen before the
                        // callback runs.
                        conn.disconnect();
                    }
                    callback.onResult(content);
                } catch (IOException e) {
                    callback.onResult(null);
                } finally {
                    // The default-network path passes null for both, so then there is nothing to
                    // unregister.
                    if (manager != null && networkCallback != null) {
                        try {
                            manager.unregisterNetworkCallback(networkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Asks for a Wi-Fi network with internet capability, binds the whole process to it, then calls
     * the listener. It does nothing below API 21, without a connectivity manager or an active
     * network, when the active network is already Wi-Fi, or without CHANGE_NETWORK_STATE.
     */
    @TargetApi(21)
    public static void bindToWifiNetwork(Context context, final NetworkAvailableListener listener) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        if (netInfo == null) {
            return;
        }
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return;
        }
        if (context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final ConnectivityManager finalManager = manager;
        try {
            // Any earlier request is released first, so only the newest one stays registered in
            // wifiCallback.
            releaseWifiRequest(finalManager);
            finalManager.requestNetwork(new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    wifiCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                // The listener runs only when binding succeeds. API 23 and later
                                // use bindProcessToNetwork; older levels use the static
                                // setProcessDefaultNetwork.
                                if (!finalManager.bindProcessToNetwork(network)) {
                                    return;
                                }
                            } else {
                                if (!ConnectivityManager.setProcessDefaultNetwork(network)) {
                                    return;
                                }
                            }
                            listener.onAvailable();
                        }
                    });
        } catch (SecurityException ignored) {
        }

    }

    /**
     * Drops the pending Wi-Fi request and clears the process network binding, so traffic goes back
     * to the system default.
     */
    @TargetApi(21)
    public static void unbindNetwork(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            releaseWifiRequest((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (Build.VERSION.SDK_INT >= 23) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            } else {
                //noinspection deprecation
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            ConnectivityManager.setProcessDefaultNetwork(null);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Throws UnknownHostException when the platform reports no connected default network.
     */
    public static void probeDefaultNetwork(Context context) throws UnknownHostException {
        // Only checks the platform's connection state and does no DNS lookup. The exception type
        // lets callers share one catch for having no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager == null ? null : manager.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            throw new UnknownHostException("no connected network");
        }
    }

    /**
     * Reports false without a connected network; otherwise binds to Wi-Fi where it can and
     * reports true.
     */
    public static void bindToWifiNetwork(Context context, final SimpleResultCallback<Boolean> callback) {
        // Reports true as soon as the Wi-Fi request is issued, with a listener that does nothing,
        // so true does not mean the process was bound. The other overload may also have returned
        // early, for example when the active network is already Wi-Fi.
        try {
            probeDefaultNetwork(context);
        } catch (UnknownHostException e) {
            callback.onResult(false);
            return;
        }
        bindToWifiNetwork(context, new NetworkAvailableListener() {
            @Override
            public void onAvailable() {
            }
        });
        callback.onResult(true);
    }

    public interface NetworkAvailableListener {
        void onAvailable();
    }
}
