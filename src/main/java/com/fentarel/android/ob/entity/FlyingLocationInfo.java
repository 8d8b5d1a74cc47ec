/*
 * Holds one recorded point of a flight track: an identifier, two time values, latitude, longitude,
 * height and four spare text fields, each with its own getter and setter. It implements the map
 * SDK's IMapLatLng by returning the stored latitude and longitude, so map code that accepts that
 * interface can place the point directly. Nothing is validated or derived, and every field keeps
 * exactly what was last set.
 */
package com.fentarel.android.ob.entity;

import fentarel.android.map.sdk.IMapLatLng;

/**
 * Numeric fields start at zero and the spare text fields at the empty string. The setters accept
 * null, so a spare field can be null after a set.
 */
public class FlyingLocationInfo implements IMapLatLng {
    /** ID */
    private long   locationID;
    /** 记录时间 */
    private long   locationTime;
    /** 飞行时间 */
    private long   locationRunTime;
    /** 纬度 */
    private double locationLat;
    /** 经度 */
    private double locationLon;
    /** 高度 */
    private double locationHeight;
    /** 备用字段1 */
    private String extendData1 = "";
    /** 备用字段2 */
    private String extendData2 = "";
    /** 备用字段3 */
    private String extendData3 = "";
    /** 备用字段4 */
    private String extendData4 = "";


    public long getLocationID() {
        return locationID;
    }

    public void setLocationID(long locationID) {
        this.locationID = locationID;
    }

    public long getLocationTime() {
        return locationTime;
    }

    /**
     * locationTime and locationRunTime are set independently; neither is computed from the other.
     */
    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public long getLocationRunTime() {
        return locationRunTime;
    }

    public void setLocationRunTime(long locationRunTime) {
        this.locationRunTime = locationRunTime;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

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

    @Override
    public double getMapLatitude() {
        // Delegates to getLocationLat with no conversion, so the map shows exactly the stored
        // latitude; a subclass overriding that getter would move the map position too.
        return this.getLocationLat();
    }

    @Override
    public double getMapLongitude() {
        // Same delegation for longitude, through getLocationLon.
        return this.getLocationLon();
    }

    /**
     * Height is not part of IMapLatLng, so code that reads points only through that interface
     * never receives it.
     */
    public double getLocationHeight() {
        return locationHeight;
    }

    public void setLocationHeight(double locationHeight) {
        this.locationHeight = locationHeight;
    }

    @Override
    public String toString() {
        // Spare fields are quoted, so an empty value prints as '' and a null one as 'null'.
        return "FlyingLocationInfo{" +
                "locationID=" + locationID +
                ", locationTime=" + locationTime +
                ", locationRunTime=" + locationRunTime +
                ", locationLat=" + locationLat +
                ", locationLon=" + locationLon +
                ", locationHeight=" + locationHeight +
                ", extendData1='" + extendData1 + '\'' +
                ", extendData2='" + extendData2 + '\'' +
                ", extendData3='" + extendData3 + '\'' +
                ", extendData4='" + extendData4 + '\'' +
                '}';
    }
}
