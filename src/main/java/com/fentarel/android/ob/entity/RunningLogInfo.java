/*
 * Holds one running-log line: a numeric time, a date string, a numeric type with an optional text
 * label, and the message text.
 */
package com.fentarel.android.ob.entity;

public class RunningLogInfo {

    private long   mLogTime;
    private String mLogText;
    private String mLogDate;
    private int    mLogType;
    private String mLogTypeStr;

    /**
     * Parameters come in the order time, date, type, text, which differs from the field order.
     * mLogTypeStr is not set here and stays null until setLogTypeStr is called.
     */
    public RunningLogInfo(long mLogTime, String mLogDate, int mLogType, String mLogText) {
        this.mLogType = mLogType;
        this.mLogTime = mLogTime;
        this.mLogDate = mLogDate;
        this.mLogText = mLogText;
    }

    public String getLogDate() {
        return this.mLogDate;
    }

    public void setLogDate(String mLogDate) {
        this.mLogDate = mLogDate;
    }

    public int getLogType() {
        return mLogType;
    }

    public void setLogType(int mLogType) {
        this.mLogType = mLogType;
    }

    public String getLogTypeStr() {
        return mLogTypeStr;
    }

    public void setLogTypeStr(String mLogTypeStr) {
        this.mLogTypeStr = mLogTypeStr;
    }

    public long getLogTime() {
        return mLogTime;
    }

    public void setLogTime(long mLogTime) {
        this.mLogTime = mLogTime;
    }

    public String getLogText() {
        return mLogText;
    }

    public void setLogText(String mLogText) {
        this.mLogText = mLogText;
    }
}
