/*
 * Mutable record of a drone's serial, product and version, with the app user, app version,
 * country, city, language and uploading device. equals treats two records as equal when serial and
 * drone version match and ignores every app field. toString prints a short four-field summary.
 */
package com.fentarel.android.ob.entity;

import android.text.TextUtils;

public class DroneInfo {
    private String droneSn;
    private String droneProduct;
    private String droneVersion;
    private String appUserName;
    private String appVersion;
    private String appCountry;
    private String appCity;
    private String appLanguage;
    private String uploadDevice;

    /**
     * All nine values are stored as given with no checks, so a null or empty serial is accepted
     * here and only affects equals.
     */
    public DroneInfo(String droneSn, String droneProduct, String droneVersion, String appUserName, String appVersion, String appCountry, String appCity, String appLanguage, String uploadDevice) {
        this.droneSn = droneSn;
        this.droneProduct = droneProduct;
        this.droneVersion = droneVersion;
        this.appUserName = appUserName;
        this.appVersion = appVersion;
        this.appCountry = appCountry;
        this.appCity = appCity;
        this.appLanguage = appLanguage;
        this.uploadDevice = uploadDevice;
    }

    public String getDroneSn() {
        return droneSn;
    }

    public void setDroneSn(String droneSn) {
        this.droneSn = droneSn;
    }

    public String getDroneProduct() {
        return droneProduct;
    }

    public void setDroneProduct(String droneProduct) {
        this.droneProduct = droneProduct;
    }

    public String getDroneVersion() {
        return droneVersion;
    }

    public void setDroneVersion(String droneVersion) {
        this.droneVersion = droneVersion;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public void setAppUserName(String appUserName) {
        this.appUserName = appUserName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppCountry() {
        return appCountry;
    }

    public void setAppCountry(String appCountry) {
        this.appCountry = appCountry;
    }

    public String getAppCity() {
        return appCity;
    }

    public void setAppCity(String appCity) {
        this.appCity = appCity;
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public void setAppLanguage(String appLanguage) {
        this.appLanguage = appLanguage;
    }

    public String getUploadDevice() {
        return uploadDevice;
    }

    public void setUploadDevice(String uploadDevice) {
        this.uploadDevice = uploadDevice;
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof DroneInfo) {
            // A record whose own serial is null or empty equals nothing, not even itself, so
            // matching by equals works only once a serial is set.
            if (!TextUtils.isEmpty(droneSn)) {
                DroneInfo droneInfo = (DroneInfo) object;
                // TextUtils.equals accepts null on either side, so two records with serial A1 and
                // null versions compare equal.
                return TextUtils.equals(droneInfo.getDroneSn(), droneSn)
                        && TextUtils.equals(droneInfo.getDroneVersion(), droneVersion);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Produces text like droneSn:A1 droneVersion:2 appVersion:3 droneProduct:X in that order.
        // Null fields print as the word null, and the app user, country, city, language and device
        // are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("droneSn:");
        sb.append(droneSn);
        sb.append(" ");
        sb.append("droneVersion:");
        sb.append(droneVersion);
        sb.append(" ");
        sb.append("appVersion:");
        sb.append(appVersion);
        sb.append(" ");
        sb.append("droneProduct:");
        sb.append(droneProduct);
        return sb.toString();
    }
}
