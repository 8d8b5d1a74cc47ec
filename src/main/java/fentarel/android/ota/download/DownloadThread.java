/*
 * Downloads an update file described by a JSON object on a background worker and reports progress,
 * completion or failure to a listener. run first probes the default network. If that raises
 * UnknownHostException, it asks the system for a cellular network with internet capability and
 * downloads over that, giving up after three seconds. downloadFile streams the response into the
 * upgrade directory, checks its MD5 and stores the hash in OTAView. The listener must be set
 * before start, because every path calls it without a null check.
 */
package fentarel.android.ota.download;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.util.Md5Util;
import fentarel.android.ota.codec.UrlCrypto;
import fentarel.android.ota.util.NetworkUtil;

public class DownloadThread extends Thread {
    /**
     * Each constructor overwrites this, so cancelCurrent reaches only the most recently
     * constructed instance, even if that one was never started.
     */
    private static DownloadThread current;
    private JSONObject params;
    private Context context;
    private DownloadListener listener;
    /**
     * The transfer thread started by downloadFile; cancelCurrent interrupts it as well, because
     * interrupting the outer thread alone does not stop a transfer already running here.
     */
    private Thread worker;

    public DownloadThread(Context context, JSONObject params) {
        this.context = context;
        this.params = params;
        current = this;
    }

    /**
     * The worker checks its own interrupt flag before opening the stream and after each chunk
     * read, so cancelling deletes any partial file and calls no listener method.
     */
    public static void cancelCurrent() {
        if (current != null) {
            current.interrupt();
            if (current.worker != null) {
                current.worker.interrupt();
            }
        }
    }

    @Override
    public void run() {
        try {
            // Probe for internet access; without a connected network, try to bring up a cellular network instead
            NetworkUtil.probeDefaultNetwork(context);
            downloadFile(true, null, null, null);
        } catch (UnknownHostException e) {
            // Requesting a network needs CHANGE_NETWORK_STATE; without it the download fails
            // straight away.
            if (context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                listener.onFailure();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest build = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                manager.requestNetwork(build, new ConnectivityManager.NetworkCallback() {
                    // Lets exactly one of the timeout thread and onAvailable go ahead: whichever
                    // flips it first wins, so a network arriving after three seconds is ignored,
                    // and a timeout after the network arrived does nothing.
                    final AtomicBoolean started = new AtomicBoolean(false);

                    {
                        // Runs while the callback object is being built, so the three-second
                        // window starts before requestNetwork is even called.
                        Thread checkTimeout = new Thread() {
                            @Override
                            public void run() {
                                SystemClock.sleep(3000);
                                if (started.compareAndSet(false, true)) {
                                    onUnavailable();
                                }
                            }
                        };
                        checkTimeout.start();
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onAvailable(Network network) {
                        if (started.compareAndSet(false, true)) {
                            // Binds the connection to the cellular network and passes the callback
                            // along so the worker's finally block unregisters it.
                            downloadFile(false, network, this, manager);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onUnavailable() {
                        // Also called directly from the timeout thread when no network arrived in
                        // time.
                        listener.onFailure();
                        try {
                            manager.unregisterNetworkCallback(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // NetworkRequest needs Lollipop, so older devices cannot request a cellular
                // network and the download fails.
                listener.onFailure();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void downloadFile(final boolean useroute, final Network network, final ConnectivityManager.NetworkCallback callback, final ConnectivityManager manager) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean encrypt = false;
                File file = null;
                try {
                    try {
                        // A missing encrypt key leaves the URL treated as plain text.
                        encrypt = params.getBoolean("encrypt");
                    } catch (JSONException e) {
                    }
                    String url = params.getString("url");
                    if (encrypt) {
                        url = UrlCrypto.decrypt(url);
                    }
                    URL resource = new URL(url);
                    HttpURLConnection connection;

                    // useroute is true on the default-network path from run and false when a
                    // cellular Network was supplied.
                    if (useroute) {
                        connection = (HttpURLConnection) resource.openConnection();
                    } else {
                        connection = (HttpURLConnection) network.openConnection(resource);
                    }
                    // Only the connect step is bounded to three seconds; no read timeout is set.
                    connection.setConnectTimeout(3000);
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    String name = params.getString("name");
                    File upgradeDir = new File(OtaConfig.defaultDir + "/FentarelPilot/Upgrade/");
                    File target = new File(OtaConfig.defaultDir + "/FentarelPilot/Upgrade/" + name);
                    // Rejects any name that resolves outside the upgrade directory, such as one
                    // containing ../; the IOException reports failure while file is still null, so
                    // nothing is deleted.
                    if (!target.getCanonicalPath().startsWith(upgradeDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + name);
                    }
                    file = target;
                    try (FileOutputStream outputStream = new FileOutputStream(file);
                        InputStream inputStream = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int read;
                        long length = connection.getContentLength();
                        long total = 0;
                        int pre = 0;
                        while ((read = inputStream.read(buffer)) != -1) {
                            if (isInterrupted()) {
                                context = null;
                                throw new InterruptedException();
                            }
                            outputStream.write(buffer, 0, read);
                            outputStream.flush();
                            total += read;
                            // Progress is reported only when the percentage rises: a 2048-byte
                            // body read in 1024-byte chunks reports 50 and then 100. Without a
                            // content length it stays 0, so onProgress never fires.
                            int progress = length > 0 ? (int) (total * 100 / length) : 0;
                            if (progress > pre) {
                                listener.onProgress(progress);
                                pre = progress;
                            }
                        }
                        connection.disconnect();
                        outputStream.close();
                        inputStream.close();
                    }
                    // A missing md5 key raises JSONException after the file is written, which
                    // deletes the file and reports failure.
                    String md5 = params.getString("md5");
                    if (!Md5Util.checkMd5(file, md5)) {
                        file.delete();
                        listener.onFailure();
                        return;
                    }
                    listener.onComplete(file);
                    // Names containing CONTROLLER in any case store the hash in
                    // OTAView.downloadDir and all others in cacheDir. This happens only after
                    // onComplete has returned.
                    if (file.getName().toUpperCase().contains("CONTROLLER")) {
                        OTAView.downloadDir = md5;
                    } else {
                        OTAView.cacheDir = md5;
                    }
                } catch (InterruptedException e) {
                    // Cancellation deletes the partial file but does not notify the listener.
                    if (file != null) {
                        file.delete();
                    }
                } catch (JSONException | IOException e) {
                    listener.onFailure();
                    if (file != null) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure();
                    if (file != null) {
                        file.delete();
                    }
                } finally {
                    // Both are null on the default-network path, so only a cellular download
                    // unregisters its callback, whether it succeeded or failed.
                    if (manager != null && callback != null) {
                        try {
                            manager.unregisterNetworkCallback(callback);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // Stored before start so cancelCurrent can reach the transfer thread.
        worker = thread;
        thread.start();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public static interface DownloadListener {
        void onProgress(int progress);

        void onComplete(File file);

        void onFailure();
    }
}
