/*
 * Turns an upgrade result code into a localized tip string read from the application's resources.
 */
package com.fentarel.android.ob.ota;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;

public class OtaTips {

    public static String getTipText(int progress) {
        String res = "";
        // Codes 1 to 6 each pick their own message. Any other code, including 0 or a negative
        // value, falls back to the generic drone-upgrade failure text, which is also the text for
        // code 1.
        switch (progress) {
            case 1:
                res = MyApplication.getInstance().getString(R.string.ota_upgrade_drone_fail);
                break;
            case 2:
                res = MyApplication.getInstance().getString(R.string.ota_upgrade_drone_fail_unzip);
                break;
            case 3:
                res = MyApplication.getInstance().getString(R.string.ota_upgrade_drone_fail_no_sdcard);
                break;
            case 4:
                res = MyApplication.getInstance().getString(R.string.ota_upgrade_drone_fail_battery_low);
                break;
            // Codes 5 and 6 reuse the firmware-upgrade storage tips rather than the ota_ strings.
            case 5:
                res = MyApplication.getInstance().getString(R.string.firmware_upgrade_sdcard_free_space_tip);
                break;
            case 6:
                res = MyApplication.getInstance().getString(R.string.firmware_upgrade_no_sdcard_tip);
                break;
            default:
                res = MyApplication.getInstance().getString(R.string.ota_upgrade_drone_fail);
                break;
        }
        return res;
    }
}
