/*
 * Handles USER: a name that fails the check gets a 530 reply. A valid name gets a 331 reply asking
 * for the password and is stored in the session.
 */
package com.fentarel.android.sdk.ftp;

/**
 * USER command implementation
 */
public class UserCommand extends FtpCommand implements Runnable {

    private static final String tag = "af";

    protected String username;

    /**
     * Execute command
     */
    public void run() {
        com.fentarel.android.sdk.SdkLog.info(tag, "USER executing");

        String user = FtpCommand.getParameter(username);
        // matches needs the whole string to fit, so an empty name or "bob smith" fails.
        if (!user.matches("[A-Za-z0-9]+")) {
            session.writeString("530 Invalid username\r\n");
            return;
        }

        session.writeString("331 Send password\r\n");
        session.userName.setText(user);
    }

}
