/*
 * Shows video thumbnails in ImageViews through an in-memory LRU cache keyed by source path.
 * loadThumbnail sets a cached bitmap at once, or starts a ThumbnailTask. The task prefers a
 * prebuilt .thm file in a thumbs folder and otherwise grabs a frame from the video, scaled to 150
 * px wide. Either result is cached and set on the view. Running tasks are kept in a set so
 * cancelAll can stop them, and each task removes itself when it finishes.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ThumbnailCache {
    private LruCache<String,Bitmap> memoryCache; //LruCache是Android提供的一个内存缓存
    private Set<ThumbnailTask> pendingTasks = new HashSet<>();

    public ThumbnailCache() {
        // Capped at Integer.MAX_VALUE because LruCache takes an int size; the quarter limit is in
        // bytes, since sizeOf returns byte counts.
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        int maxSize = maxMemory / 4; // 最多使用1/4内存进行缓存
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return byteCount(key, value);
            }

            protected int byteCount(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void putBitmap(String src, Bitmap thumbnail) {
        // Keeps the first bitmap stored for a path, so a later one for the same key is ignored;
        // the lookup also marks the entry as recently used.
        if (getBitmap(src) == null) {
            memoryCache.put(src, thumbnail);
        }
    }

    public Bitmap getBitmap(String src) {
        return memoryCache.get(src);
    }

    public void cancelAll() {
        if (pendingTasks != null) {
            for(ThumbnailTask task : pendingTasks) {
                // cancel(false) does not interrupt a decode already running, but AsyncTask skips
                // onPostExecute for cancelled tasks, so their views are never updated.
                task.cancel(false);
            }
            pendingTasks.clear();
        }
    }

    public void loadThumbnail(String src, ImageView view) {
        Bitmap thumbnail = getBitmap(src);
        if (thumbnail == null) {
            ThumbnailTask task = new ThumbnailTask(src, view);
            // A second call for the same uncached path starts another task, because only finished
            // results enter the cache.
            task.execute(src);
            pendingTasks.add(task);
        } else {
            view.setImageBitmap(thumbnail);
        }
    }

    private class ThumbnailTask extends AsyncTask<String,Integer,Bitmap> {
        private String path;
        private ImageView imageView;

        public ThumbnailTask(String path, ImageView imageView) {
            this.path = path;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeThumbnail(params);
        }

        // 优先读取已有的.thm缩略图，否则从视频中取一帧并缩放
        protected Bitmap decodeThumbnail(String... params) {
            String src = params[0];
            // Strips the directory and the extension, so "/sd/DCIM/a.mp4" gives "a"; a path with
            // no dot after its last slash makes substring throw.
            String fileName = src.substring(src.lastIndexOf("/") + 1, src.lastIndexOf("."));
            Bitmap result = null;

            String thumbnailDir = EditorPaths.externalRoot + File.separator + "FentarelPilot" + File.separator + "Media" + File.separator + ".thumbs" + File.separator;
            File f = new File(thumbnailDir + fileName + ".thm");
            if (f.exists()) {
                result = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (result != null && !result.isRecycled()) {
                    putBitmap(src, result);
                }
                return result;
            }

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            Bitmap frame;
            try {
                mmr.setDataSource(src);
                frame = mmr.getFrameAtTime();
            } catch (RuntimeException e) {
                frame = null;
            } finally {
                try { mmr.release(); } catch (java.io.IOException ignored) { }
            }
            if (frame == null || frame.isRecycled()) {
                return null;
            }
            // scaleBitmap recycles the full-size frame and returns the 150 px copy.
            frame = FrameExtractor.scaleBitmap(frame, 150);
            result = frame;
            if (result != null && !result.isRecycled()) {
                putBitmap(src, result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Removing itself stops the set from accumulating finished tasks.
            pendingTasks.remove(this);
        }
    }
}
