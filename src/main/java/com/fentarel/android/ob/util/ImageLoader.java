/*
 * Shows images from URLs in ImageViews, using a memory LRU cache first, then a file on external
 * storage, then an HTTP download. display() puts a cached bitmap straight into the view; otherwise
 * it shows the launcher icon while a new thread loads the file, downloading it first if absent,
 * decodes it scaled to the view's size and caches it. The result is posted to the main looper,
 * which re-runs display() only if the view still wants that URL, so a recycled view does not show
 * an old image. viewUrls ties each view to its latest request.
 */
package com.fentarel.android.ob.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.SdkLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

public class ImageLoader {
    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Static, but created in the private constructor, so it exists only after the first
     * getInstance() call.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    // The URL most recently requested for each view; touched on the main thread only.
    private final WeakHashMap<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
    private ImageLoader() {

        // The budget is one eighth of the heap limit in KB; for example, a 256 MB limit gives
        // 262144 KB and a 32768 KB cache. Entries are sized in KB to match.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return byteSize(key, value);
            }

            protected int byteSize(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

        };
    }

    private Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    /**
     * Keeps the first bitmap stored for a URL; a later decode of the same URL is dropped rather
     * than replacing it.
     */
    private void cacheBitmap(String url, Bitmap bitmap) {
        if (getCachedBitmap(url) == null) {
            bitmapCache.put(url, bitmap);
        }
    }

    /**
     * Must run on the main thread, since it touches the view and viewUrls. An empty URL returns
     * without changing the view or its recorded URL.
     */
    public void display(ImageView imageView, String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return;
        }
        viewUrls.put(imageView, urlStr);
        Bitmap bitmap = getCachedBitmap(urlStr);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.mipmap.app_ic_launcher);
            // The view's current size is read here; a view not yet laid out gives 0, and the
            // decode then keeps full size.
            new ImageDownloadThread(imageView, urlStr,
                    imageView.getWidth(), imageView.getHeight()).start();
        }
    }

    /**
     * Picks the smaller of the rounded width and height ratios. Example: 1000x800 for 200x200
     * gives ratios 5 and 4, so 4; BitmapFactory then rounds that down to a power of two. A zero or
     * negative request, or an image already within it, gives 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options,
                                    int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
            int widthRatio = Math.round((float) width / (float) reqWidth);
            int heightRatio = Math.round((float) height / (float) reqHeight);
            sampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        return sampleSize;
    }

    private Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, with no pixel allocation, to size the sample.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int sampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file, options);
    }


    /**
     * Files are named by the last URL path segment, so two URLs ending in the same name share one
     * file; the directory is created on demand.
     */
    private String getAvatarPath(String url) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        String parentPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "FentarelPilot/Avatar/";
        File file = new File(parentPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file + File.separator + name;
    }

    private class ImageDownloadThread extends Thread {
        String url;
        ImageView imageView;
        int reqWidth;
        int reqHeight;
        private ImageDownloadThread(ImageView imageView,
                                    String url, int width, int height) {
            this.url = url;
            this.reqWidth = width;
            this.reqHeight = height;
            this.imageView = imageView;
        }
        @Override
        public void run() {
            String path = getAvatarPath(url);
            // Threads loading the same file take turns, so none reads or deletes it while another
            // writes it.
            synchronized (path.intern()) {
                load(path);
            }
        }

        /**
         * An existing file counts as the cached copy; if it fails to decode, it is deleted and the
         * placeholder shown, so the next display() downloads it again.
         */
        private void load(String path) {
            File file = new File(path);
            if (file.exists()) {
                Bitmap bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
                if (bitmap == null) {
                    file.delete();
                    showPlaceholder(imageView, url);
                } else {
                    cacheBitmap(url, bitmap);
                    displayOnMainThread(imageView, url);
                }
            } else {
                HttpURLConnection conn = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();

                    // Allows 5 s to connect and 15 s between reads; a timeout lands in the catch
                    // block, and the decode check below handles any partial or empty file.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    conn.setDoInput(true);

                    conn.setDoOutput(false);
                    conn.setUseCaches(true);

                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    SdkLog.info("ImageLoader", "responseCode: "+responseCode);
                    // A response other than 200 still has its error body written to the file.
                    if (responseCode == 200) {
                        bis = new BufferedInputStream(conn.getInputStream());
                    } else {
                        bis = new BufferedInputStream(conn.getErrorStream());
                    }
                    fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos);
                    byte[] bf = new byte[1024];

                    while (true) {
                        int len = bis.read(bf);
                        if (len == -1) {
                            break;
                        }
                        bos.write(bf, 0, len);
                        bos.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (file.exists()) {
                    Bitmap bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
                    // A failed download leaves an undecodable file behind
                    if (bitmap == null) {
                        file.delete();
                        showPlaceholder(imageView, url);
                    } else {
                        cacheBitmap(url, bitmap);
                        displayOnMainThread(imageView, url);
                    }
                }
            }
        }
    }

    private void displayOnMainThread(final ImageView v, final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips if the view has since been given another URL. Otherwise display() reads
                // the bitmap from the cache, and if it was evicted meanwhile, a new download
                // starts.
                if (!url.equals(viewUrls.get(v))) {
                    return;
                }
                display(v, url);
            }
        });
    }

    /**
     * Resets the view to the launcher icon on the main thread; the url is checked only for
     * emptiness.
     */
    private void showPlaceholder(final ImageView v, final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                v.setImageResource(R.mipmap.app_ic_launcher);
            }
        });
    }
}
