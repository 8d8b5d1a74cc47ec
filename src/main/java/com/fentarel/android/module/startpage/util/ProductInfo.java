package com.fentarel.android.module.startpage.util;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.util.AppVersion;

/**
 * The app's own version, as sent with a feedback.
 */
public class ProductInfo {

    public static String getProductInfo() {
        return AppVersion.getVersionName(MyApplication.getInstance());
    }

    /**
     * The app's build number (version code), which the firmware-version pages get through
     * onStatus; 0 when the package cannot be read.
     */
    public static int getRemoteState() {
        try {
            MyApplication app = MyApplication.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The same build number; RemoteStatusPresenter reports it for the controller as well. */
    public static int getControllerState() {
        return getRemoteState();
    }
}
