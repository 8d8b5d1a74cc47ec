package com.fentarel.android.ob.activity;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window setup shared by the media screens: full screen, and the screen kept on while media is
 * browsed or played.
 */
final class ActivitySetup {

    private ActivitySetup() {
    }

    static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
