package com.fentarel.android.ob.ota;

/**
 * One upgrade report from the drone's telemetry: the state (type), its value (an error code or
 * the firmware part) and the percentage.
 */
public class UpgradeEvent {
    public int type;
    public int value;
    public int percent;

    public UpgradeEvent(int type, int value, int percent) {
        this.type = type;
        this.value = value;
        this.percent = percent;
    }
}
