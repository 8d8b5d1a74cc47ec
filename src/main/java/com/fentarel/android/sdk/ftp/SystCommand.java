/*
 * Replies to SYST with code 215 and a fixed system type, and logs before and after the write.
 */
package com.fentarel.android.sdk.ftp;

/**
 * SYST
 */
public class SystCommand extends FtpCommand implements Runnable {

    private static final String tag = "ad";

    public void run() {
        com.fentarel.android.sdk.SdkLog.info(tag, "SYST executing");
        session.writeString("215 UNIX Type: L8\r\n");
        com.fentarel.android.sdk.SdkLog.info(tag, "SYST finished");
    }

}
