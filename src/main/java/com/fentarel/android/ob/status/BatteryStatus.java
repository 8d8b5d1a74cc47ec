package com.fentarel.android.ob.status;

/**
 * The drone battery's remaining percent from the last SYS_STATUS message; -1 before any.
 */
public class BatteryStatus {
    public static int percent = -1;
}
