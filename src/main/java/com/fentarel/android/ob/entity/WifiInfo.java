/*
 * Holds one Wi-Fi entry: the SSID, a level and a connection status.
 */
package com.fentarel.android.ob.entity;

public class WifiInfo {

    private String mSSID;
    private int    mLevel;
    private int    mConnectStatus;

    public WifiInfo(String mSSID, int mLevel, int mConnectStatus) {
        this.mSSID = mSSID;
        this.mLevel = mLevel;
        this.mConnectStatus = mConnectStatus;
    }

    public String getSSID() {
        return mSSID;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * Only the connection status can change after construction, because SSID and level have no
     * setters.
     */
    public void setConnectStatus(int mConnectStatus) {
        this.mConnectStatus = mConnectStatus;
    }
}
