package com.fentarel.android.ob.camera.camera;

import android.graphics.Bitmap;

/** Scales the wheels' ruler bitmap to the size of their view. */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    /** A zero or negative size (a view not laid out yet) keeps the bitmap as it is. */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
