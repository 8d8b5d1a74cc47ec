/*
 * Answers SITE with reply code 250 and does nothing else.
 */
package com.fentarel.android.sdk.ftp;

/**
 * SITE
 */
public class SiteNopCommand extends FtpCommand implements Runnable {

    public void run() {
        session.writeString("250 SITE is a NOP\r\n");
    }

}
