package com.fentarel.droneservice.model;

/**
 * The camera the remote controller is bound to, as InfoQueryCommand reads it.
 */
public class CameraInfo {
    private String ssid;
    private String ip;
    private short frequency;
    private int level;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public short getFrequency() { return frequency; }
    public void setFrequency(short frequency) { this.frequency = frequency; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
}
