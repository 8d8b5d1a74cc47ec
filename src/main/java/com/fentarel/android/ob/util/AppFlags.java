/*
 * Reports the static calibrating flag of the gimbal calibration fragment.
 */
package com.fentarel.android.ob.util;

import com.fentarel.android.ob.activity.GimbalCalibrationFragment;

public class AppFlags {
    public static boolean isActivityFlagSet() {
        return GimbalCalibrationFragment.calibrating;
    }
}
