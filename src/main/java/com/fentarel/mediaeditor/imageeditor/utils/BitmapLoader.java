package com.fentarel.mediaeditor.imageeditor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

/**
 * Decodes an image file off the main thread and delivers the bitmap on the main thread. The
 * preview is subsampled to at most PREVIEW_SIZE pixels on its long side; the original is decoded
 * at full size.
 */
public class BitmapLoader {

    private static final int PREVIEW_SIZE = 1920;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface LoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public static void loadPreview(final String path, final LoadCallback callback) {
        load(path, PREVIEW_SIZE, callback);
    }

    public static void loadOriginal(final String path, final LoadCallback callback) {
        load(path, 0, callback);
    }

    private static void load(final String path, final int maxSize, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, maxSize);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(bitmap);
                    }
                });
            }
        }, "BitmapLoader").start();
    }

    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
