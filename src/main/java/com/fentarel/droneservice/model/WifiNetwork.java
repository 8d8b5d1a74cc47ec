package com.fentarel.droneservice.model;

/**
 * A Wi-Fi network the remote controller sees (ArrayQueryCommand).
 */
public class WifiNetwork {
    private String ssid;
    private int frequency;
    private int level;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
}
