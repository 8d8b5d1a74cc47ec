/*
 * Reports whether the package manager knows a package: a successful application info lookup gives
 * true, and NameNotFoundException gives false.
 */
package fentarel.android.map.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageUtils {

    public static boolean isPackageExist(Context context, String packageName){
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Older releases pass the raw flag value in place of the named constant.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.MATCH_UNINSTALLED_PACKAGES);
            } else {
                context.getPackageManager().getApplicationInfo(packageName,
                        8192);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
