/*
 * Reads the installed app's version name through PackageManager and compares it with the name
 * stored under version_name in PreferenceUtils, using 0 when nothing is stored. compareVersions
 * walks the dot-separated numeric parts from left to right, so a change is judged by number rather
 * than by text.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppVersion {


    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }
    /**
     * Returns null when the lookup throws, after printing the stack trace.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    private static boolean isVersionDifferent(Context context) {
        return compareVersions(PreferenceUtils.getString("version_name",
                "0"), getVersionName(context)) != 0;
    }

    /**
     * True when the stored name differs by number; 1.2 and 1.2.0 count as the same.
     */
    public static boolean hasVersionChanged(Context context) {
        return isVersionDifferent(context);
    }

    /**
     * Returns 1, 0 or -1 when the older version is higher, equal or lower. Example: 1.2 against
     * 1.2.0 matches on 1 and 2, and the extra 0 is not positive, so the result is 0; 1.2 against
     * 1.2.1 gives -1. A part that is not a number throws NumberFormatException.
     */
    private static int compareVersions(String olderVersion, String newerVersion) {
        if (olderVersion.equals(newerVersion))
            return 0;

        String[] oldVers = olderVersion.split("\\.");
        String[] newVers = newerVersion.split("\\.");
        int minLen = Math.min(oldVers.length, newVers.length);
        int ret = 0;
        int i;

        for (i = 0; i < minLen; i++) {
            int d = Integer.parseInt(oldVers[i]) - Integer.parseInt(newVers[i]);
            if (d != 0) {
                ret = d;
                break;
            }
        }
        if (ret != 0)
            return (ret > 0 ? 1 : -1);

        for (int j = i; j < oldVers.length; j++) {
            if (Integer.parseInt(oldVers[j]) > 0) {
                return 1;
            }
        }
        for (int j = i; j < newVers.length; j++) {
            if (Integer.parseInt(newVers[j]) > 0) {
                return -1;
            }
        }

        return 0;
    }
}
