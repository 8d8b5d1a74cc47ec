/*
 * Builds a DroneInfo snapshot of the connected drone and turns it into JSON with Gson. The
 * identifier comes from one of three sources: the drone serial, the USB controller's camera SSID,
 * or the Wi-Fi SSID. No object is built unless a device is connected and the chosen identifier is
 * non-empty.
 */
package com.fentarel.android.ob.util;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.fentarel.android.module.startpage.util.ProductInfo;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DroneSnHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.device.WifiHelper;
import com.fentarel.android.ob.entity.DroneInfo;
import com.fentarel.android.ob.product.ProductManager;

import java.util.Locale;

/**
 * An factory class used to create an DroneInfo object.
 */

public class DroneInfoFactory {
    /**
     * With deviceInfoEnable set, the drone serial is the identifier. Otherwise a USB controller
     * link takes priority, and Wi-Fi supplies its SSID only while the camera is connected. Returns
     * null when nothing is connected or the chosen source yields null or empty.
     */
    public static DroneInfo createDroneInfo(boolean deviceInfoEnable) {
        boolean isConnected = DeviceHelper.getInstance().isConnected();
        if (isConnected) {
            String ssid = "";
            if (deviceInfoEnable) {
                ssid = DroneSnHelper.getInstance().getDroneSn();
            } else {
                if (UsbControllerHelper.getInstance().isConnected()) {
                    ssid = UsbControllerHelper.getInstance().getCameraSsid();
                } else {
                    ssid = WifiHelper.getInstance().isCameraConnected()
                            ? WifiHelper.getInstance().getSsid() : "";
                }
            }

            if (!TextUtils.isEmpty(ssid)) {
                // The product field joins product info and remote state with an underscore. The OS
                // field is Android_ followed by the release string, and three fields are passed as
                // empty strings.
                return new DroneInfo(ssid, ProductManager.getInstance().getCameraName(),
                        ProductManager.getInstance().getDroneVersion(), "",
                        ProductInfo.getProductInfo() + "_" + ProductInfo.getRemoteState(),
                        "",
                        "",
                        getLanguage(),
                        "Android_" + getOsVersion());
            }
        }

        return null;
    }

    /**
     * Returns an empty string, not JSON null, for a null argument.
     */
    public static String toJson(DroneInfo droneInfo) {
        String json = "";
        if (droneInfo != null) {
            json = new Gson().toJson(droneInfo);
        }
        return json;
    }

    private static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
