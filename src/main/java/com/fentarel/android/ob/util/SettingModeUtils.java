/*
 * Reports unite mode when the stored int is 0, which is also the result when the key is absent.
 */
package com.fentarel.android.ob.util;

public class SettingModeUtils {

    public static boolean isUniteSettingMode() {
        int settingModel = PreferenceUtils.getInt("unite_setting_mode_key", 0);
        return settingModel == 0;
    }
}
