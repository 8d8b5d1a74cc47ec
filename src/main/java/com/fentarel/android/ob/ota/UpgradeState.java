/*
 * Holds one process-wide int in a public static field, zero until assigned.
 */
package com.fentarel.android.ob.ota;

public class UpgradeState {
    public static int state;
}
