package com.fentarel.droneservice.model;

/**
 * A key, wheel or switch event of the remote controller (reply code 0x81): hardware id and value.
 */
public class HardwareEvent {
    private int hwId;
    private int value;

    public int getHwId() { return hwId; }
    public void setHwId(int hwId) { this.hwId = hwId; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
