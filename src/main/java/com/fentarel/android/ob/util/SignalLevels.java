package com.fentarel.android.ob.util;

/**
 * Maps an RSSI value to a signal level from 1 (strongest) to 6 (weakest).
 */

public class SignalLevels {
    /**
     * The bounds are inclusive and 8 dB apart: -60 gives 1, -61 gives 2, -92 gives 5, and -93
     * gives 6.
     */
    public static int getSignalLevel(int rssi) {
        int level;
        if (rssi >= -60) {
            level = 1;
        } else if (rssi >= -68) {
            level = 2;
        } else if (rssi >= -76) {
            level = 3;
        } else if (rssi >= -84) {
            level = 4;
        } else if (rssi >= -92) {
            level = 5;
        } else {
            level = 6;
        }

        return level;
    }

}
