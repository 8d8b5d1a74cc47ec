/*
 * Mutable record of crash log details: device serial, product, drone and build versions, upload
 * time and file name. Every field starts null, and checkAndFillNull swaps each null or empty field
 * for a literal placeholder.
 */
package com.fentarel.android.ob.entity;

import android.text.TextUtils;

public class CrashLogInfo {
    /**
     * The placeholder is the four-letter text NULL, not a null reference, so a filled field holds
     * a non-empty string.
     */
    public static final String DEFAULT = "NULL";
    private String droneSn;
    private String droneProduct;
    private String droneVersion;
    private String bulidVersion;
    private String uploadTime;
    private String fileName;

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

    public String getBulidVersion() {
        return bulidVersion;
    }

    public void setBulidVersion(String bulidVersion) {
        this.bulidVersion = bulidVersion;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * TextUtils.isEmpty is true for null and for length zero, so a field holding "" or null
     * becomes NULL. A field of spaces keeps its spaces, and a second call changes nothing more.
     */
    public void checkAndFillNull() {
        if (TextUtils.isEmpty(droneSn)) {
            droneSn = DEFAULT;
        }

        if (TextUtils.isEmpty(droneProduct)) {
            droneProduct = DEFAULT;
        }

        if (TextUtils.isEmpty(droneVersion)) {
            droneVersion = DEFAULT;
        }

        if (TextUtils.isEmpty(bulidVersion)) {
            bulidVersion = DEFAULT;
        }

        if (TextUtils.isEmpty(uploadTime)) {
            uploadTime = DEFAULT;
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = DEFAULT;
        }
    }
}
