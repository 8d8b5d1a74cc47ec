/*
 * Checks whether an address answers an HTTP GET, fetching it on a new low-priority thread and
 * reporting true or false through the callback.
 */
package fentarel.android.map.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fentarel.android.map.sdk.CommonCallback;

public class NetUtils {

    public static final String GOOGLE_SERVER_ADDRESS = "https://www.google.com";

    /**
     * 判断地址是否可以访问
     */
    public static void isServerOK(final String address, final CommonCallback<Boolean> callback) {
        // Priority 3 is below the default of 5; the callback runs on this worker thread, not on
        // the caller's.
        new Thread() {
            {
                setPriority(3);
            }

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and each read wait at most 1.5 s, so an unreachable host does not
                    // hold the thread long.
                    connection.setConnectTimeout(1500);
                    connection.setReadTimeout(1500);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // The body is read to the end and discarded; only finishing without an
                    // exception counts as reachable, and getInputStream throws on error status
                    // codes, so those report false.
                    while ((len = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    connection.disconnect();
                    callback.onResult(true);
                } catch (Exception e) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    callback.onResult(false);
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
