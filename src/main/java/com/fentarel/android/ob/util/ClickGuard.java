/*
 * Returns true when this call comes less than 1000 ms after the previous call, then records the
 * current time.
 */
package com.fentarel.android.ob.util;

public class ClickGuard {

    private static long lastClickTime;

    public static boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean isDoubleClick = (currentTime - lastClickTime) < 1000;
        lastClickTime = currentTime;
        return isDoubleClick;
    }
}
