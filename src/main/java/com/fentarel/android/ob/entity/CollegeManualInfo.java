/*
 * Mutable record for one manual entry. It has text fields for the name, image and document links,
 * language, file type, update date, product name, file name and a local path. It also has a
 * numeric download state, video duration, download id and file size. Instances start empty and are
 * filled through the setters, and toString renders every field in one line.
 */
package com.fentarel.android.ob.entity;

public class CollegeManualInfo {
    private String mCollegeManualName;
    private String mCollegeManualImageUrl;
    private String mCollegeManualDocUrl;
    private String mCollegeManualLanguage;
    private String mCollegeManualFileType;
    private String mCollegeManualUpdateDate;
    private String mCollegeManualProductName;
    private String mCollegeManualFileName;
    private String mCollegeManualNativePath;
    /**
     * Numeric fields get no explicit start value, so they read 0, 0L or 0.0 until a setter runs;
     * this class gives those numbers no meaning of its own.
     */
    private int mCollegeManualDownloadState;
    private int mCollegeManualVideoDuration;
    private long mCollegeManualDownloadID;
    /**
     * A double, so fractional sizes are kept; no unit is fixed here.
     */
    private double mCollegeManualFileSize;

    /**
     * Every String field starts as an empty string, so getters return "" rather than null for
     * fields never set.
     */
    public CollegeManualInfo() {
        mCollegeManualName = "";
        mCollegeManualImageUrl = "";
        mCollegeManualDocUrl = "";
        mCollegeManualLanguage = "";
        mCollegeManualFileType = "";
        mCollegeManualUpdateDate = "";
        mCollegeManualProductName = "";
        mCollegeManualFileName = "";
        mCollegeManualNativePath = "";
    }

    public String getCollegeManualName() {
        return mCollegeManualName;
    }

    /**
     * Setters store the argument as given, with no null or format check. A null passed in replaces
     * the empty default, comes back as null from the getter and appears as null in toString.
     */
    public void setCollegeManualName(String collegeManualName) {
        this.mCollegeManualName = collegeManualName;
    }

    public String getCollegeManualImageUrl() {
        return mCollegeManualImageUrl;
    }


    public void setCollegeManualImageUrl(String collegeManualImageUrl) {
        this.mCollegeManualImageUrl = collegeManualImageUrl;
    }

    public String getCollegeManualDocUrl() {
        return mCollegeManualDocUrl;
    }

    public void setCollegeManualDocUrl(String collegeManualDocUrl) {
        this.mCollegeManualDocUrl = collegeManualDocUrl;
    }

    public String getCollegeManualLanguage() {
        return mCollegeManualLanguage;
    }

    public void setCollegeManualLanguage(String collegeManualLanguage) {
        this.mCollegeManualLanguage = collegeManualLanguage;
    }

    public String getCollegeManualFileType() {
        return mCollegeManualFileType;
    }

    public void setCollegeManualFileType(String collegeManualFileType) {
        this.mCollegeManualFileType = collegeManualFileType;
    }

    public String getCollegeManualUpdateDate() {
        return mCollegeManualUpdateDate;
    }

    public void setCollegeManualUpdateDate(String collegeManualUpdateDate) {
        this.mCollegeManualUpdateDate = collegeManualUpdateDate;
    }

    public String getCollegeManualProductName() {
        return mCollegeManualProductName;
    }

    public void setCollegeManualProductName(String collegeManualProductName) {
        this.mCollegeManualProductName = collegeManualProductName;
    }

    public double getCollegeManualFileSize() {
        return mCollegeManualFileSize;
    }

    public void setCollegeManualFileSize(double collegeManualFileSize) {
        this.mCollegeManualFileSize = collegeManualFileSize;
    }

    public int getCollegeManualDownloadState() {
        return mCollegeManualDownloadState;
    }

    public void setCollegeManualDownloadState(int collegeManualDownloadState) {
        this.mCollegeManualDownloadState = collegeManualDownloadState;
    }

    public String getCollegeManualFileName() {
        return mCollegeManualFileName;
    }

    public void setCollegeManualFileName(String collegeManualFileName) {
        this.mCollegeManualFileName = collegeManualFileName;
    }

    public int getCollegeManualVideoDuration() {
        return mCollegeManualVideoDuration;
    }

    public void setCollegeManualVideoDuration(int collegeManualVideoDuration) {
        this.mCollegeManualVideoDuration = collegeManualVideoDuration;
    }

    public String getCollegeManualNativePath() {
        return mCollegeManualNativePath;
    }

    public void setCollegeManualNativePath(String collegeManualNativePath) {
        this.mCollegeManualNativePath = collegeManualNativePath;
    }

    /**
     * Stays 0 until set, and nothing here links it to the download state.
     */
    public long getCollegeManualDownloadID() {
        return mCollegeManualDownloadID;
    }

    public void setCollegeManualDownloadID(long collegeManualDownloadID) {
        this.mCollegeManualDownloadID = collegeManualDownloadID;
    }

    @Override
    public String toString() {
        // Output looks like CollegeManualInfo{mCollegeManualName='Intro',
        // mCollegeManualImageUrl='', ...}. String values sit in single quotes and numbers do not,
        // and all thirteen fields appear in the order shown. Values are not escaped, so a quote
        // inside a field shows as written.
        return "CollegeManualInfo{" +
                "mCollegeManualName='" + mCollegeManualName + '\'' +
                ", mCollegeManualImageUrl='" + mCollegeManualImageUrl + '\'' +
                ", mCollegeManualDocUrl='" + mCollegeManualDocUrl + '\'' +
                ", mCollegeManualLanguage='" + mCollegeManualLanguage + '\'' +
                ", mCollegeManualFileType='" + mCollegeManualFileType + '\'' +
                ", mCollegeManualUpdateDate='" + mCollegeManualUpdateDate + '\'' +
                ", mCollegeManualProductName='" + mCollegeManualProductName + '\'' +
                ", mCollegeManualFileName='" + mCollegeManualFileName + '\'' +
                ", mCollegeManualNativePath='" + mCollegeManualNativePath + '\'' +
                ", mCollegeManualDownloadState=" + mCollegeManualDownloadState +
                ", mCollegeManualVideoDuration=" + mCollegeManualVideoDuration +
                ", mCollegeManualDownloadID=" + mCollegeManualDownloadID +
                ", mCollegeManualFileSize=" + mCollegeManualFileSize +
                '}';
    }
}
