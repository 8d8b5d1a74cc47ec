package com.fentarel.android.sdk.ftp;

/**
 * Passes the parameter of its input to the inherited handling with the flag cleared.
 */
public class PathCommand extends FileCommand implements Runnable {

    protected String path;

    public void run() {
        final String resolved = getParameter(path);
        // The flag passed to process is always false here.
        process(resolved, false);
    }
}
