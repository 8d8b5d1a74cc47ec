/*
 * Wraps the Google Maps bitmap descriptor factory so that building a descriptor from a bitmap or a
 * resource id returns null instead of throwing when the factory call raises NullPointerException.
 */
package fentarel.android.map.utils;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class GMapBitmapDescriptorFactory {

    /**
     * 由Bitmap获取BitmapDescriptor
     */
    @Nullable
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Callers must check the result for null; exceptions of any other type still propagate.
        try {
            return com.google.android.gms.maps.model.BitmapDescriptorFactory
                    .fromBitmap(bitmap);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 由资源id获取BitmapDescriptor
     */
    @Nullable
    public static BitmapDescriptor fromResource(int resourceId) {
        try {
            return BitmapDescriptorFactory
                    .fromResource(resourceId);
        } catch (NullPointerException e) {
            return null;
        }
    }
}
