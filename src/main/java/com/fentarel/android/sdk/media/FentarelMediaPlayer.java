package com.fentarel.android.sdk.media;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * The live-video player: it opens a stream address, shows the decoded picture on a surface and
 * hands every H.264 NAL unit it receives to a frame listener. The demuxing and decoding run in the
 * native engine ({@link NativeMediaEngine}), which reports back through postEventFromNative.
 */
public class FentarelMediaPlayer extends AbstractMediaPlayer {

    public static final int EVENT_PREPARED = 1;
    public static final int EVENT_VIDEO_SIZE = 2;
    public static final int EVENT_FRAME = 3;
    public static final int EVENT_COMPLETED = 4;
    public static final int EVENT_ERROR = 100;

    /** Options the engine starts with: no HTTP range probing. */
    public static final FeatureOption[] defaultConfig = {FeatureSwitch.OFF};

    private static boolean initialized;

    /** Starts the native engine once per process with the given options. */
    public static synchronized void initialize(FeatureOption... options) {
        if (initialized) return;
        NativeMediaEngine.native_init(options);
        initialized = true;
    }

    public interface FrameListener {
        void onFrame(byte[] frame, int nalType);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeMediaEngine engine;
    private FrameListener frameListener;
    private int videoWidth;
    private int videoHeight;

    public FentarelMediaPlayer() {
        initialize(defaultConfig);
        engine = new NativeMediaEngine(this);
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setDataSource(String url) {
        engine.native_setDataSource(url);
    }

    @Override
    public void setSurface(Surface surface) {
        engine.native_setSurface(surface);
    }

    public void prepareAsync() {
        engine.native_prepareAsync();
    }

    public void release() {
        engine.native_release();
        clearListeners();
        frameListener = null;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /** Events of the engine: frames are handed on in its thread, the others on the main thread. */
    @MethodAnnotation
    void postEventFromNative(final int what, final int arg1, final int arg2, final byte[] data) {
        if (what == EVENT_FRAME) {
            FrameListener listener = frameListener;
            if (listener != null) listener.onFrame(data, arg1);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case EVENT_PREPARED:
                        notifyPrepared();
                        break;
                    case EVENT_VIDEO_SIZE:
                        videoWidth = arg1;
                        videoHeight = arg2;
                        notifyVideoSizeChanged(arg1, arg2, 1, 1);
                        break;
                    case EVENT_COMPLETED:
                        notifyCompletion();
                        break;
                    case EVENT_ERROR:
                        notifyError(arg1, arg2);
                        break;
                    default:
                        notifyInfo(what, arg1);
                        break;
                }
            }
        });
    }
}
