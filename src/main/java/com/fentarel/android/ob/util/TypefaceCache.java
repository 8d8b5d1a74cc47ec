/*
 * Loads each asset typeface once and reuses it. A failed load is not cached, so it is retried on
 * the next call and returns null meanwhile.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Caches typefaces loaded from the assets, keyed by their asset path.
 */

public class TypefaceCache {
    /**
     * Entries are never removed.
     */
    private static HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface loadTypeface(Context context, String path) {
        Typeface tf = cache.get(path);
        if(tf == null){
            try {
                tf = Typeface.createFromAsset(context.getAssets(), path);
                cache.put(path, tf);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return tf;
    }
}
