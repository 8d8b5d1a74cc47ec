package com.fentarel.android.ob.activity;

/**
 * Data-stage setup of the gallery screen; the media list itself is loaded once the Daemon's
 * GalleryManager is bound.
 */
final class GalleryActivityHelper {

    private GalleryActivityHelper() {
    }

    static void init(GalleryActivity activity) {
        ActivitySetup.apply(activity);
    }
}
