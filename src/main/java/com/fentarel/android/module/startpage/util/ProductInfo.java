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
}
