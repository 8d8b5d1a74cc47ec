/*
 * Formats a byte array as uppercase two-digit hex, each pair followed by a space, and logs it
 * through SdkLog.info after the given prompt. Nothing is built or logged while DebugConfig.enabled
 * is false. The two methods have identical bodies; for example, {0x0A,(byte)0xFF} logs "0A FF ".
 */
package com.fentarel.android.sdk.util;

import com.fentarel.android.sdk.DebugConfig;
import com.fentarel.android.sdk.SdkLog;

import java.util.Locale;

public class HexLogger {
    public static void logHex(byte[] data, String tag,String prompt) {
        if (!DebugConfig.enabled) return;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns negative bytes into 0 to 255 before conversion, so 0xFF
            // prints as FF and not as a sign-extended value.
            String hex = Integer.toHexString(data[i] & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.getDefault()) + " ");
        }
        SdkLog.info(tag, prompt+sb.toString());
    }

    public static void logHexCopy(byte[] data, String tag,String prompt) {
        if (!DebugConfig.enabled) return;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.getDefault()) + " ");
        }
        SdkLog.info(tag, prompt+sb.toString());
    }
}
