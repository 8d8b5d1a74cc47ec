package com.fentarel.android.sdk.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Process-wide LRU bitmap cache. initCache must run before put, get or remove; until then the
 * cache field is null.
 */
public class BitmapCache {

    public static final String TAG = "b";

    /**
     * Singleton instance of {@link BitmapCache} class.
     */
    private static BitmapCache instance;

    /**
     * Cache used to store bitmaps
     */
    private LruCache<String, Bitmap> cache;

    /**
     * Creates new instance of {@link BitmapCache} class.
     */
    private BitmapCache() {
    }

    /**
     * Retrieves singleton instance of {@link BitmapCache}.
     */
    public static BitmapCache getInstance() {
        // The instance is checked again inside the lock, so two threads racing here create only
        // one instance.
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    //Create new instance of bitmap cache
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize bitmap cache.
     *
     * @param maxSize maximum cache size in kilobytes
     */
    public synchronized void initCache(int maxSize) {
        // Only the first call sets the size. Later calls are ignored, even with a different
        // maxSize.
        if (cache == null) {
            cache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                protected int sizeOfBitmap(String key, Bitmap value) {
                    // Size is counted in kilobytes to match maxSize. For example, a 1024x768
                    // ARGB_8888 bitmap is 3,145,728 bytes, which counts as 3072. Bitmaps under 1
                    // KB count as 0.
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Puts bitmap into cache only if there is no bitmap for specified key exists.
     */
    public Bitmap put(String key, Bitmap value) {
        return putBitmap(key, value, false);
    }

    /**
     * Puts new bitmap to the cache.
     */
    public Bitmap putBitmap(String key, Bitmap value, boolean replace) {
        // Returns the bitmap passed in, not the one it replaced. An existing entry is kept unless
        // replace is true.
        Bitmap bitmap = get(key);
        if (bitmap == null) {
            cache.put(key, value);
        }
        else if (replace) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Decodes bitmap from specified resource file and puts it into cache.
     */
    public Bitmap getOrDecode(Context context, String tag, int resource) {
        Bitmap bitmap = get(tag);
        if (bitmap == null) {
            // Decoding returns null for resources it cannot decode; nothing is cached then.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
            if (bitmap != null) {
                cache.put(tag, bitmap);
            }
        }
        else if (bitmap.isRecycled()) {
            // A recycled cached bitmap is removed and decoded again from the resource.
            remove(tag);
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
            put(tag, bitmap);
        }
        return bitmap;
    }

    /**
     * Retrieves bitmap from cache.
     */
    public Bitmap get(String tag) {
        return cache.get(tag);
    }

    /**
     * Removes bitmap from cache and returns it back to the caller.
     */
    public Bitmap remove(String tag) {
        return cache.remove(tag);
    }
}
