package com.fentarel.android.ob.common;

import android.os.Environment;

/**
 * Absolute path of the device's external storage directory.
 */
public class StoragePaths {
  /**
   * Read once when the class loads, so a later change of storage location is not reflected.
   */
  public static final String externalStorageDir =
      Environment.getExternalStorageDirectory().getAbsolutePath();
}
