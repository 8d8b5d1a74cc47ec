/*
 * Caches the camera's AVC video stream into an MP4 file while recording runs, then moves the
 * finished file into the cache folder. startCaching checks a size limit in gigabytes, starts a
 * five-second timer that rechecks space and broadcasts what remains, and builds a handler on a
 * dedicated thread. The frame listener turns each camera callback into a message for that handler,
 * which stores the two configuration blobs, opens the muxer once both have arrived, and then
 * writes frames while recording is true. stopCaching cancels the timer, detaches the listener and
 * queues a stop message, so the muxer is closed on the same thread that writes to it.
 * RecorderListeners starts and aborts sessions from camera events.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.gallery.GalleryManager;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.CameraManager.ChangeListener;
import com.fentarel.android.sdk.camera.CameraManager.FrameListener;
import com.fentarel.android.sdk.camera.CameraManager.Size;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoCacheRecorder {
    /**
     * Finished recordings go here, and their total size counts toward the capacity limit along
     * with tempDir.
     */
    public static final String videoCacheDir = StoragePaths.externalStorageDir +
            File.separator + "FentarelPilot" + File.separator + "VideoCache";
    /**
     * The muxer writes the file in progress here, and finishRecording moves it to videoCacheDir.
     */
    public static final String tempDir = StoragePaths.externalStorageDir +
            File.separator + "FentarelPilot" + File.separator + "Temp";

    private static VideoCacheRecorder instance = null;

    /**
     * Created, written and closed only on the handler thread; null means no file is open.
     */
    private MediaMuxer muxer;
    private MediaFormat format;
    /**
     * Set by the handler thread, but stopCaching clears it from the caller's thread so that frames
     * still queued are dropped.
     */
    private boolean recording;
    /**
     * Codec configuration bytes from the camera. Nothing here resets them after a session, so on a
     * later start the first new blob to arrive can open the muxer.
     */
    private byte[] sps;
    private byte[] pps;

    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Session start in wall-clock milliseconds; frame timestamps are the microseconds elapsed
     * since this moment.
     */
    private long startTimeMs;

    private String fileName;

    private Timer timer;

    /**
     * Message codes for the handler; the frame listener maps camera callback types onto them.
     */
    private final int spsWhat = 7, ppsWhat = 8, frameWhat = 0, stopWhat = 9;

    private VideoCacheRecorder() {
        sps = null;
        pps = null;
        recording = false;
        format = null;
        muxer = null;
        startTimeMs = 0;

        // All muxer work runs on this one looper, so messages from every session are handled
        // strictly in arrival order.
        handlerThread = new HandlerThread("cache_thread");
        handlerThread.start();
    }

    public static VideoCacheRecorder getInstance() {
        if (instance == null) {
            synchronized (VideoCacheRecorder.class) {
                if (instance == null) {
                    instance = new VideoCacheRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * 视频缓存开启
     *
     * @param path 缓存文件名
     * @return 准备成功
     */
    public boolean startCaching(Context context, String path) {
        // Runs first because getPathSize on a missing path would create an empty regular file in
        // place of the folder.
        createCacheDirs();

        // A stored capacity of 0 is replaced by 8. Sizes below are measured with flag 4, so the
        // capacity is compared in gigabytes.
        if (0 == PreferenceUtils.loadInt(context, "video_cache_max_capacity")) {
            PreferenceUtils.saveInt(context, "video_cache_max_capacity", 8);
        }

        // Caching goes on only when the product reports feature 104 and the user setting, which
        // defaults to on, allows it. Every other path returns false without starting the timer or
        // the handler.
        if (ProductManager.getInstance().isFeatureSupported(104)) {
            boolean isChecked = PreferenceUtils.loadBooleanWithDefault(context, "is_video_cache_open", true);
            if (isChecked) {
                // Example: capacity 8 with 5.5 GB in tempDir and 2.5 GB in videoCacheDir gives 0,
                // which counts as full.
                double remainSpace = PreferenceUtils.loadInt(context, "video_cache_max_capacity")
                        - (getPathSize(VideoCacheRecorder.tempDir, 4) +
                        getPathSize(VideoCacheRecorder.videoCacheDir, 4));
                if (remainSpace <= 0) {
                    TipsList.postInfo(context.getResources().getString(R.string.video_cache_full_size_tip));
                    return false;
                } else if (remainSpace > 0) {
                    startTimeMs = System.currentTimeMillis();

                    timer = new Timer();
                    // Runs at once and then every 5000 ms on the Timer's own thread. It recomputes
                    // the remaining space, broadcasts it under action and extra "remainSpace" (0.0
                    // when full), and ends the session itself once the limit is reached.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("remainSpace");
                            double maxCapacity = PreferenceUtils.loadInt(context, "video_cache_max_capacity")
                                    - (getPathSize(VideoCacheRecorder.tempDir, 4)+
                                    getPathSize(VideoCacheRecorder.videoCacheDir, 4));
                            if (maxCapacity <= 0) {
                                TipsList.postInfo(context.getResources().getString(R.string.video_cache_full_size_tip));
                                intent.putExtra("remainSpace", 0.0);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                stopCaching();
                            } else {
                                intent.putExtra("remainSpace", maxCapacity);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        }
                    }, 0, 5 * 1000);

                    // Each start builds a new handler that replaces the last one; the path
                    // captured here names the file startMuxer opens.
                    handler = new Handler(handlerThread.getLooper()) {

                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            byte[] buf;
                            switch (msg.what) {
                                // The muxer opens only once both blobs are present and no file is
                                // open, so whichever blob arrives second triggers it.
                                case spsWhat:
                                    sps = msg.getData().getByteArray("data");

                                    if (!recording && null == muxer && null != pps) {
                                        startMuxer(sps, pps, path);
                                    }
                                    break;
                                case ppsWhat:
                                    pps = msg.getData().getByteArray("data");

                                    if (!recording && null == muxer && null != sps) {
                                        startMuxer(sps, pps, path);
                                    }
                                    break;
                                case stopWhat:
                                    finishRecording();
                                    break;
                                // Frames that arrive before the muxer starts, or after recording
                                // is cleared, are dropped. keyFrame 1 is passed as the BufferInfo
                                // flags, which matches MediaCodec.BUFFER_FLAG_KEY_FRAME.
                                case frameWhat:
                                    buf = msg.getData().getByteArray("data");
                                    if (recording) {
                                        // Example: a frame handled 2.5 s after start gets 2500 *
                                        // 1000 = 2,500,000 microseconds.
                                        writeFrame(buf, buf.length, msg.getData().getInt("keyFrame"),
                                                (System.currentTimeMillis() - startTimeMs) * 1000);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }


        // Reached only on a successful start. stopCaching removes this listener.
        CameraManager.getInstance().addFrameListener(frameListener);

        return true;
    }

    /**
     * 视频缓存结束
     */
    public void stopCaching() {

        // Clearing recording first makes the handler drop frames still in its queue. The stop
        // message goes in behind them, so the muxer closes only after they have been discarded.
        recording = false;
        startTimeMs = 0;
        // The timer is null until the first successful start.
        if(timer!=null) {
            timer.cancel();
        }
        // The handler exists only after a successful start, so the listener is removed and the
        // stop sent only in that case.
        if (null != handler) {
            CameraManager.getInstance().removeFrameListener(frameListener);
            handler.sendEmptyMessage(stopWhat);
        }
    }

    /**
     * Opens tempDir/<fileName>.mp4 with one AVC track sized from the current preview, falling back
     * to 1280x720. If the MediaMuxer constructor throws IOException, muxer stays null and
     * recording false, so the next configuration message tries again.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startMuxer(byte[] sps, byte[] pps, String fileName) {
        this.fileName = fileName;
        String path = tempDir + File.separator + fileName + ".mp4";

        Size curPreSize = CameraManager.getInstance().getPreviewSize();

        int width = 1280;
        int height = 720;
        if (null != curPreSize) {
            width = curPreSize.width;
            height = curPreSize.height;
        }

        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        // Both configuration blobs are stored in the track format, so writeFrame passes only frame
        // payloads.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2073600);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 30);

        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // This is the only track, so it gets index 0, which writeFrame relies on.
            muxer.addTrack(format);
            muxer.start();
            recording = true;
        } catch (IOException e) {
            e.printStackTrace();
            recording = false;
        }

    }

    /**
     * Writes the whole array as one sample at offset 0. On any write error the muxer is closed and
     * recording cleared, so the rest of the session's frames are dropped.
     */
    private void writeFrame(byte[] bytes, int size, int flags, long timeUs) {
        if (null == muxer) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        bufferInfo.presentationTimeUs = timeUs;
        bufferInfo.flags = flags;
        bufferInfo.size = size;
        bufferInfo.offset = 0;

        try {
            muxer.writeSampleData(0, buffer, bufferInfo);
        } catch (Exception e) {
            closeMuxer();
            recording = false;
        }
    }

    /**
     * Stops and releases the muxer and clears it. Returns false when stop threw.
     */
    private boolean closeMuxer() {
        boolean stopped = true;
        try {
            muxer.stop();
        } catch (Exception e) {
            e.printStackTrace();
            stopped = false;
        }
        // Release still runs after a failed stop, so the muxer's native resources are freed.
        try {
            muxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Setting it to null makes writeFrame return early and lets a later configuration message
        // open a new muxer.
        muxer = null;
        return stopped;
    }

    /**
     * Runs on the handler thread. If stop throws, it returns before the rename, so the
     * file keeps its plain name in tempDir and still counts toward capacity. Otherwise it is moved
     * as <fileName>_yyyyMMddHHmmss.mp4.
     */
    private void finishRecording() {
        if (null != muxer) {
            if (!closeMuxer()) {
                return;
            }

            // The folders are created again in case they were removed while recording, so the
            // rename has a target.
            createCacheDirs();

            File tempFile = new File(tempDir + File.separator + fileName + ".mp4");
            if (tempFile.exists()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                tempFile.renameTo(new File(videoCacheDir + File.separator + fileName + "_" +
                        formatter.format(new Date()) + ".mp4"));

                // GalleryManager may be null, so the refresh, 200 ms later, is scheduled only when
                // it exists.
                if (null != GalleryManager.getInstance()) {
                    GalleryManager.getInstance().scheduleCacheFileUpdateDelayed(200L);
                }
            }
        }
    }

    /**
     * Does nothing unless external storage is mounted. A regular file sitting on either path is
     * deleted and replaced by a folder.
     */
    private void createCacheDirs() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File mCache = new File(videoCacheDir);
            if (!mCache.exists()) {
                mCache.mkdirs();
            } else if (!mCache.isDirectory()) {
                mCache.delete();
                mCache.mkdirs();
            }

            File temp = new File(tempDir);
            if (!temp.exists()) {
                temp.mkdir();
            } else if (!temp.isDirectory()) {
                temp.delete();
                temp.mkdirs();
            }
        }
    }

    /** 获取指定文件或文件夹的大小,按 flag 指定的单位返回
     * @param filePath 文件路径
     * @param flag 单位,见 formatSize
     * @return double
     */
    public static double getPathSize(String filePath,int flag) {
        File file = new File(filePath);
        long size = 0;
        try {
            // A missing path is not a directory, so it goes to getFileLength, which creates an
            // empty file there.
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatSize(size,flag);
    }

    /** 获取指定文件夹内所有文件大小的和
     * @param file file
     * @return size
     * @throws IOException IOException
     */
    private static  long getDirectorySize(File file) throws IOException {
        // Sums the bytes of every file at any depth, recursing into subfolders.
        long size = 0;
        File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getDirectorySize(fileList[i]);
            } else {
                size = size + getFileLength(fileList[i]);
            }
        }
        return size;
    }

    /** 获取文件大小,文件不存在时创建空文件
     * @param file file
     * @return file length
     * @throws IOException IOException
     */
    private static  long getFileLength(File file) throws IOException {
        // A missing file counts as 0 bytes and is created empty as a side effect.
        long size = 0;
        if (file.exists()) {
            size = file.length();
        } else {
            file.createNewFile();
        }
        return size;
    }

    /** 格式化单位
     * @param size 字节数
     * @param flag
     *      1->b
     *      2->KB
     *      3->M
     *      4->G
     * @return double value
     */
    private static  double formatSize(long size,int flag) {
        // Converts bytes to the unit chosen by flag and rounds to two decimals by formatting with
        // "#.00" and parsing back. The separator is forced to '.' so Double.valueOf can parse the
        // text in any locale. Example: 3,221,225,472 bytes with flag 4 is 3.0. Any other flag
        // returns 0.0.
        double sizes = 0.0;
        DecimalFormat df = new DecimalFormat("#.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        switch (flag){
            case 1:
                try {
                    sizes = Double.valueOf(df.format((double) size));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    sizes = Double.valueOf(df.format((double) size / 1024));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    sizes = Double.valueOf(df.format((double) size / 1024 / 1024));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    sizes = Double.valueOf(df.format((double) size / 1024 /1024 / 1024));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return sizes;
    }

    /**
     * Set by RecorderListeners after a successful startCaching and cleared after stopCaching, so
     * it knows to end a session before starting another or on abort.
     */
    private boolean enabled = false;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    private RecorderListeners listeners;

    /**
     * Creates the listener set once and registers it with CameraManager; unregisterListeners also
     * aborts any running session.
     */
    public void registerListeners() {
        if (null == listeners) {
            listeners = new RecorderListeners();
        }
        listeners.register();
    }

    public void unregisterListeners() {
        if (null != listeners) {
            listeners.unregister();
        }
    }

    /**
     * Reacts to camera events. A start event begins caching to the camera's cache file name. A
     * stop while the camera is not ready, or mode 1 with record status 0, aborts caching and
     * clears the camera's cache file.
     */
    public static class RecorderListeners {
        private ChangeListener startListener;
        private ChangeListener stopListener;
        private ChangeListener modeListener;

        private void register() {
            CameraManager cameraManager = CameraManager.getInstance();

            // Each lambda is created once and kept, so unregister can remove the same instance it
            // added.
            if (null == startListener) {
                startListener = () -> {
                    onStartRecording();
                };
            }
            cameraManager.addStartListener(startListener);

            if (null == stopListener) {
                stopListener = () -> {
                    onRecordingStopped();
                };
            }
            cameraManager.addStopListener(stopListener);

            if (null == modeListener) {
                modeListener = () -> {
                    onStateIdle();
                };
            }
            cameraManager.addModeListener(modeListener);
        }

        private void onStartRecording() {
            String path = CameraManager.getInstance().getCacheFileName();
            onPathAvailable(path);
        }

        private void onRecordingStopped() {
            // A stop is ignored while the camera still reports ready.
            if (!CameraManager.getInstance().isReady()) {
                abortCache();
            }
        }

        private void onStateIdle() {
            if (1 == CameraManager.getInstance().getCameraMode() &&
                    0 == CameraManager.getInstance().getRecordStatus()) {
                abortCache();
            }
        }

        private void unregister() {
            if (null != startListener) {
                CameraManager.getInstance().removeStartListener(startListener);
            }
            if (null != stopListener) {
                CameraManager.getInstance().removeStopListener(stopListener);
            }
            if (null != modeListener) {
                CameraManager.getInstance().removeModeListener(modeListener);
            }
            // Unregistering also ends any running session and clears the cache file.
            abortCache();
        }

        private void onPathAvailable(String path) {

            // A null or empty name neither starts caching nor clears the cache file.
            if (TextUtils.isEmpty(path)) {
                return;
            }

            ensureCaching(path);
        }

        /**
         * Caching starts only when the camera is ready and the record status is 1; any other
         * state, or a failed start, clears the camera's cache file.
         */
        private void ensureCaching(String path) {
            boolean isReady = CameraManager.getInstance().isReady();
            int state = CameraManager.getInstance().getRecordStatus();
            boolean success = false;
            if (isReady && 1 == state) {
                success = tryStartCache(path);
            }

            if (!success) {
                stopRecording();
            }
        }

        private boolean tryStartCache(String path) {
            // The old session's stop message waits on the shared looper, so it is handled before
            // any message for the new session.
            if (VideoCacheRecorder.getInstance().getEnabled()) {
                VideoCacheRecorder.getInstance().stopCaching();
                VideoCacheRecorder.getInstance().setEnabled(false);
            }

            if (VideoCacheRecorder.getInstance().startCaching(MyApplication.getInstance(), path)) {
                VideoCacheRecorder.getInstance().setEnabled(true);
                return true;
            }

            return false;
        }

        private void stopRecording() {
            CameraManager.getInstance().clearCacheFile();
        }

        private void abortCache() {
            if (VideoCacheRecorder.getInstance().getEnabled()) {
                VideoCacheRecorder.getInstance().stopCaching();
                VideoCacheRecorder.getInstance().setEnabled(false);
            }
            CameraManager.getInstance().clearCacheFile();
        }
    }

    /**
     * 视频帧的处理
     */
    private FrameListener frameListener = new FrameListener() {
        @Override
        public void onFrame(byte[] bytes, int videoPts) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            if (7 == videoPts) {
                message.what = spsWhat;
            } else if (8 == videoPts) {
                message.what = ppsWhat;
            } else {
                message.what = frameWhat;
                if (5 == videoPts) {
                    bundle.putInt("keyFrame", 1);
                } else {
                    bundle.putInt("keyFrame", 0);
                }
            }


            bundle.putByteArray("data", bytes);
            message.setData(bundle);

            // Frames are dropped until the first successful start creates the handler.
            if (null != handler) handler.sendMessage(message);
        }
    };
}
