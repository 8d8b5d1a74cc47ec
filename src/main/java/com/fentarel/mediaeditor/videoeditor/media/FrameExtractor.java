/*
 * Samples evenly spaced frames from a video between two millisecond times and scales each to 200
 * px wide. Each frame is saved as a JPEG through MediaUtils.saveBitmap, and a VideoFrameModel
 * carrying the saved path and the time is posted to the Handler as message 0. Cancellation is a
 * volatile flag checked once per frame, so it can be set from another thread.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.fentarel.mediaeditor.videoeditor.model.VideoFrameModel;

public class FrameExtractor {
    private Handler handler;
    private int width, height;
    /**
     * Volatile because cancel is called from a different thread than the one running
     * extractFrames.
     */
    private volatile boolean cancelled;

    public FrameExtractor() {
    }

    public FrameExtractor(int width, int height, Handler handler) {
        this.handler = handler;
        this.width = width;
        this.height = height;
    }

    /**
     * 在from到to（毫秒）之间均匀抽取frameCount帧，保存到dest目录，并逐帧通过Handler发送
     *
     * @param src
     * @param dest
     * @param from
     * @param to
     * @param frameCount
     */
    public void extractFrames(String src, String dest, long from, long to, int frameCount) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(src);
        // At least two frames are required so that maxStamp is nonzero and the step division
        // cannot divide by zero.
        if (frameCount <= 1) {
            frameCount = 2;
        }
        int maxStamp = frameCount - 1;
        // Integer step between samples: from 0 to 10000 with 5 frames gives maxStamp 4 and avg
        // 2500, so the times are 0, 2500, 5000, 7500 and 10000.
        long avg = (to - from) / maxStamp;
        for (int i = 0; i < frameCount; i++) {
            if(cancelled) {
                try { mmr.release(); } catch (java.io.IOException ignored) { }
                break;
            }
            long tempX = from + avg * i;
            // The last sample is pinned to the end time, or to 800 ms before it when the step
            // exceeds one second; the example above gives 9200 instead of 10000.
            if (i == maxStamp) {
                if(avg > 1000) {
                    tempX = to - 800;
                }else {
                    tempX = to;
                }
            }
            // A message is still sent with a null path when no frame could be decoded at that
            // time.
            String p = grabFrame(mmr, tempX, dest);
            sendFrame(p, tempX);
        }
        try { mmr.release(); } catch (java.io.IOException ignored) { }
    }

    private void sendFrame(String p, long tempX) {
        VideoFrameModel model = new VideoFrameModel();
        model.setPath(p);
        model.setTime(tempX);
        Message msg = handler.obtainMessage(0);
        msg.obj = model;
        handler.sendMessage(msg);
    }

    private String grabFrame(MediaMetadataRetriever mmr, long tempX, String dest) {
        // getFrameAtTime takes microseconds, hence the factor of 1000; it returns the nearest sync
        // frame rather than the exact one.
        Bitmap frame = mmr.getFrameAtTime(tempX * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        String p = null;
        if (frame != null) {
            Bitmap out = scaleBitmap(frame, 200);
            String name = System.currentTimeMillis() + "_" + tempX + ".jpeg";
            p = MediaUtils.saveBitmap(out, dest, name);
            if (out != null && !out.isRecycled()) {
                out.recycle();
            }
        }
        return p;
    }

    // 按目标宽度等比缩放，并回收原图
    public static Bitmap scaleBitmap(Bitmap source, int targetWidth) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // Height scales by the same factor: a 1920×1080 frame scaled to width 200 uses a scale of
        // about 0.104, giving a height of about 113.
        float scale = targetWidth * 1.0f / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        // The source is recycled here, so callers must not use it after this call.
        if (!source.isRecycled()) {
            source.recycle();
        }

        return result;
    }

    public void cancel() {
        cancelled = true;
    }
}
