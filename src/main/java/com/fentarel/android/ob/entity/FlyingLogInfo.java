/*
 * Summarises one flight as a flat record: the user, the home and landing coordinates, the place
 * and city, which aircraft and firmware were involved, take-off and landing times with a stored
 * duration and time zone offset, peak height, speed and distance, total mileage, status, platform
 * and four spare text fields. It is Serializable, so a whole record can be passed or stored as one
 * object. It implements IMapLatLng with the home coordinates, so map code places each log at its
 * home point and not at its landing coordinates. Every value is set and read on its own: the class
 * never derives duration from the two timestamps, nor the text time from the numeric one.
 */
package com.fentarel.android.ob.entity;

import java.io.Serializable;

import fentarel.android.map.sdk.IMapLatLng;

/**
 * No serialVersionUID is declared, so Java derives the stream version from the class structure.
 * Adding, removing or retyping a field changes that version, and instances serialized before the
 * change can no longer be read back.
 */
public class FlyingLogInfo implements Serializable, IMapLatLng {

    /** ID */
    private long   logID;
    /** 用户ID */
    private int    logUserID;
    /** 用户名 */
    private String logUserName = "";
    /** home点纬度 */
    private double logHomeLat;
    /** home点经度 */
    private double logHomeLon;
    /** 降落纬度 */
    private double logLastLat;
    /** 降落经度 */
    private double logLastLon;
    /** 飞行地点 */
    private String logLocation = "";
    /** 飞行城市 */
    private String logCity     = "";
    /** 飞行器机型 */
    private int    logDroneType;
    /** 飞行器型号 */
    private String logDroneTypeStr = "";
    /** SSID */
    private String logDroneSSID = "";
    /** SN */
    private String logDroneSN   = "";
    /** 起飞时间 */
    private long   logTakeOffTime;
    /** 降落时间 */
    private long   logLandingTime;
    /** 飞行时长 */
    private long   logDuration;
    /** 起飞时间（文本） */
    private String logTakeOffTimeStr = "";
    /** 时区 */
    private int    logRawOffset;
    /** APP版本 */
    private String logAppVersion = "";
    /** 飞行器版本 */
    private String logFCVersion  = "";
    /** 遥控器版本 */
    private String logRCVersion  = "";
    /** 相机版本 */
    private String logCamVersion = "";
    /** 最大高度 */
    private double logMaxHeight;
    /** 最大速度 */
    private double logMaxSpeed;
    /** 最大距离 */
    private double logMaxDistance;
    /** 总飞行里程 */
    private double logTotalMileage;
    /** 飞行状态 */
    private String logFlightStatus = "";
    /** 平台 */
    private String logPlatform     = "";
    /** 备用字段1 */
    private String extendData1     = "";
    /** 备用字段2 */
    private String extendData2     = "";
    /** 备用字段3 */
    private String extendData3     = "";
    /** 备用字段4 */
    private String extendData4     = "";

    /**
     * A selection flag kept beside the log data. It is not transient, so it is serialized with the
     * record, but toString leaves it out.
     */
    private boolean isChecked;


    /**
     * logID is a long while logUserID is an int; both stay 0 until set.
     */
    public long getLogID() {
        return logID;
    }

    public void setLogID(long logID) {
        this.logID = logID;
    }

    public int getLogUserID() {
        return logUserID;
    }

    public void setLogUserID(int logUserID) {
        this.logUserID = logUserID;
    }

    public String getLogUserName() {
        return logUserName;
    }

    /**
     * String fields start as the empty string, but this setter and every other setter store
     * whatever is passed, null included.
     */
    public void setLogUserName(String logUserName) {
        this.logUserName = logUserName;
    }

    public double getLogHomeLat() {
        return logHomeLat;
    }

    public void setLogHomeLat(double logHomeLat) {
        this.logHomeLat = logHomeLat;
    }

    public double getLogHomeLon() {
        return logHomeLon;
    }

    public void setLogHomeLon(double logHomeLon) {
        this.logHomeLon = logHomeLon;
    }

    /**
     * The landing coordinates are stored but play no part in the map position, which
     * getMapLatitude and getMapLongitude take from the home point.
     */
    public double getLogLastLat() {
        return logLastLat;
    }

    public void setLogLastLat(double logLastLat) {
        this.logLastLat = logLastLat;
    }

    public double getLogLastLon() {
        return logLastLon;
    }

    public void setLogLastLon(double logLastLon) {
        this.logLastLon = logLastLon;
    }

    public String getLogLocation() {
        return logLocation;
    }

    public void setLogLocation(String logLocation) {
        this.logLocation = logLocation;
    }

    public String getLogDroneSSID() {
        return logDroneSSID;
    }

    public void setLogDroneSSID(String logDroneSSID) {
        this.logDroneSSID = logDroneSSID;
    }

    public String getLogDroneSN() {
        return logDroneSN;
    }

    public void setLogDroneSN(String logDroneSN) {
        this.logDroneSN = logDroneSN;
    }

    public long getLogTakeOffTime() {
        return logTakeOffTime;
    }

    public void setLogTakeOffTime(long logTakeOffTime) {
        this.logTakeOffTime = logTakeOffTime;
    }

    public long getLogLandingTime() {
        return logLandingTime;
    }

    public void setLogLandingTime(long logLandingTime) {
        this.logLandingTime = logLandingTime;
    }

    public long getLogDuration() {
        return logDuration;
    }

    /**
     * Duration is stored as given and is not recomputed when setLogTakeOffTime or
     * setLogLandingTime change, so the three values can disagree unless the caller keeps them
     * aligned.
     */
    public void setLogDuration(long logDuration) {
        this.logDuration = logDuration;
    }

    public String getLogTakeOffTimeStr() {
        return logTakeOffTimeStr;
    }

    /**
     * The text take-off time is independent of logTakeOffTime; setting one leaves the other
     * unchanged.
     */
    public void setLogTakeOffTimeStr(String logTakeOffTimeStr) {
        this.logTakeOffTimeStr = logTakeOffTimeStr;
    }

    public int getLogRawOffset() {
        return logRawOffset;
    }

    /**
     * The offset is only stored. Nothing in this class applies it to the take-off or landing time.
     */
    public void setLogRawOffset(int logRawOffset) {
        this.logRawOffset = logRawOffset;
    }

    public String getLogAppVersion() {
        return logAppVersion;
    }

    public void setLogAppVersion(String logAppVersion) {
        this.logAppVersion = logAppVersion;
    }

    public String getLogFCVersion() {
        return logFCVersion;
    }

    public void setLogFCVersion(String logFCVersion) {
        this.logFCVersion = logFCVersion;
    }

    public String getLogRCVersion() {
        return logRCVersion;
    }

    public void setLogRCVersion(String logRCVersion) {
        this.logRCVersion = logRCVersion;
    }

    public String getLogCamVersion() {
        return logCamVersion;
    }

    public void setLogCamVersion(String logCamVersion) {
        this.logCamVersion = logCamVersion;
    }

    public double getLogMaxHeight() {
        return logMaxHeight;
    }

    /**
     * The maximum values and total mileage are stored as given; the class does not compare them or
     * track them against any samples.
     */
    public void setLogMaxHeight(double logMaxHeight) {
        this.logMaxHeight = logMaxHeight;
    }

    public double getLogMaxSpeed() {
        return logMaxSpeed;
    }

    public void setLogMaxSpeed(double logMaxSpeed) {
        this.logMaxSpeed = logMaxSpeed;
    }

    public double getLogMaxDistance() {
        return logMaxDistance;
    }

    public void setLogMaxDistance(double logMaxDistance) {
        this.logMaxDistance = logMaxDistance;
    }

    public double getLogTotalMileage() {
        return logTotalMileage;
    }

    public void setLogTotalMileage(double logTotalMileage) {
        this.logTotalMileage = logTotalMileage;
    }

    public String getLogFlightStatus() {
        return logFlightStatus;
    }

    public void setLogFlightStatus(String logFlightStatus) {
        this.logFlightStatus = logFlightStatus;
    }

    public String getLogPlatform() {
        return logPlatform;
    }

    public void setLogPlatform(String logPlatform) {
        this.logPlatform = logPlatform;
    }

    /**
     * The four spare text fields have plain accessors and no meaning assigned here. Each prints in
     * toString, in quotes.
     */
    public String getExtendData1() {
        return extendData1;
    }

    public void setExtendData1(String extendData1) {
        this.extendData1 = extendData1;
    }

    public String getExtendData2() {
        return extendData2;
    }

    public void setExtendData2(String extendData2) {
        this.extendData2 = extendData2;
    }

    public String getExtendData3() {
        return extendData3;
    }

    public void setExtendData3(String extendData3) {
        this.extendData3 = extendData3;
    }

    public String getExtendData4() {
        return extendData4;
    }

    public void setExtendData4(String extendData4) {
        this.extendData4 = extendData4;
    }

    public int getLogDroneType() {
        return logDroneType;
    }

    /**
     * The numeric drone type and logDroneTypeStr are stored apart, and the class never keeps them
     * in step. Setting one does not update the other.
     */
    public void setLogDroneType(int logDroneType) {
        this.logDroneType = logDroneType;
    }

    public String getLogDroneTypeStr() {
        return logDroneTypeStr;
    }

    public void setLogDroneTypeStr(String logDroneTypeStr) {
        this.logDroneTypeStr = logDroneTypeStr;
    }

    public String getLogCity() {
        return logCity;
    }

    public void setLogCity(String logCity) {
        this.logCity = logCity;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The accessor pair isChecked and setChecked maps to the isChecked field and follows the bean
     * naming for a boolean property.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public double getMapLatitude() {
        // Delegates to getLogHomeLat, so a log shows on the map at its home point. logLastLat is
        // not used here.
        return this.getLogHomeLat();
    }

    @Override
    public double getMapLongitude() {
        // Longitude comes from the home point too, through getLogHomeLon, so it pairs with
        // getMapLatitude.
        return this.getLogHomeLon();
    }

    @Override
    public String toString() {
        // Prints every field except isChecked, including user name, SSID and serial number.
        // Strings are quoted, so an empty value shows as '' and a null one as 'null'.
        return "FlyingLogInfo{" +
                "logID=" + logID +
                ", logUserID=" + logUserID +
                ", logUserName='" + logUserName + '\'' +
                ", logHomeLat=" + logHomeLat +
                ", logHomeLon=" + logHomeLon +
                ", logLastLat=" + logLastLat +
                ", logLastLon=" + logLastLon +
                ", logLocation='" + logLocation + '\'' +
                ", logCity='" + logCity + '\'' +
                ", logDroneType=" + logDroneType +
                ", logDroneTypeStr='" + logDroneTypeStr + '\'' +
                ", logDroneSSID='" + logDroneSSID + '\'' +
                ", logDroneSN='" + logDroneSN + '\'' +
                ", logTakeOffTime=" + logTakeOffTime +
                ", logLandingTime=" + logLandingTime +
                ", logDuration=" + logDuration +
                ", logTakeOffTimeStr='" + logTakeOffTimeStr + '\'' +
                ", logRawOffset=" + logRawOffset +
                ", logAppVersion='" + logAppVersion + '\'' +
                ", logFCVersion='" + logFCVersion + '\'' +
                ", logRCVersion='" + logRCVersion + '\'' +
                ", logCamVersion='" + logCamVersion + '\'' +
                ", logMaxHeight=" + logMaxHeight +
                ", logMaxSpeed=" + logMaxSpeed +
                ", logMaxDistance=" + logMaxDistance +
                ", logTotalMileage=" + logTotalMileage +
                ", logFlightStatus='" + logFlightStatus + '\'' +
                ", logPlatform='" + logPlatform + '\'' +
                ", extendData1='" + extendData1 + '\'' +
                ", extendData2='" + extendData2 + '\'' +
                ", extendData3='" + extendData3 + '\'' +
                ", extendData4='" + extendData4 + '\'' +
                '}';
    }
}
