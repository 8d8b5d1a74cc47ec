/*
 * Reports whether ConnectivityManager has an active network whose NetworkInfo says it is
 * available.
 */
package com.fentarel.android.module.startpage.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // isAvailable only says connectivity is possible; it does not require an established
            // connection.
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
