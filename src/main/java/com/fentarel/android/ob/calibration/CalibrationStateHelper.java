/*
 * Reports idle exactly when CalibrationMonitor's shared active flag is false.
 */
package com.fentarel.android.ob.calibration;

public class CalibrationStateHelper {
  public static boolean isIdle()
  {
    return !CalibrationMonitor.active;
  }
}
