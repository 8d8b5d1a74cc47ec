// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    /** Set by the first MapView; without it (maps not initialised) the factory throws, as the library does. */
    public static Context context;

    public static BitmapDescriptor fromResource(int resId) {
        if (context == null) throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (context == null) throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        return new BitmapDescriptor(bitmap);
    }
}
