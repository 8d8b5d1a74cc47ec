/*
 * Sends camera H.264 NAL units and encoded audio frames to an RTMP publisher, and starts that
 * publisher only once both SPS and PPS have arrived. Every frame callback is reposted to the main
 * looper. The timestamps, parameter sets and flags below are therefore read and written on that
 * one thread, in arrival order. start registers the frame and connect-state listeners and
 * configures the audio encoder. The publisher and encoder are started later, from the video
 * callback, and stop detaches the listeners and posts their shutdown to the main thread. Audio and
 * video timestamps are nudged toward each other so that neither runs too far ahead.
 */
package com.fentarel.android.ob.live;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media.AudioEncoder;
import com.fentarel.android.sdk.media.MediaException;
import com.fentarel.android.sdk.media.FentarelMediaPublisher;

import java.io.IOException;
import java.util.Arrays;

public class RtmpLiveStreamer {
    private static final String TAG;
    private int sampleRate;
    private int channels;
    private int bitrate;
    private Handler mainHandler;
    private String rtmpUrl;
    /**
     * Last audio timestamp as tracked by the audio callback; the video callback may pull it
     * forward when video runs more than 500000 ahead.
     */
    private long mediaTimestamp;
    /**
     * Running video timestamp: it is reset to 0 by start and grows by 33300 for each picture frame
     * (NAL types 1 and 5), so it comes from a frame count, not from the camera.
     */
    private long streamTimestamp;
    private final int lowDriftThreshold = 150000;
    private final int highDriftThreshold = 500000;
    private final int frameDuration = 33300;
    private StateListener stateListener;
    private ErrorListener errorListener;
    private FentarelMediaPublisher publisher;
    private AudioEncoder encoder;
    private CameraManager sdkManager;
    /**
     * Latest parameter sets as raw NAL bytes; a new type 7 or 8 unit replaces them, even after the
     * publisher has started.
     */
    private byte[] pps;
    private byte[] sps;
    /**
     * Set once the publisher has been configured and started from the first SPS/PPS pair, even
     * when that start threw; start clears it.
     */
    private boolean headersSent;
    /**
     * Checked inside each posted runnable, so frames queued before stop are dropped.
     */
    private boolean running;

    /**
     * Audio defaults to 44100 Hz, one channel and bitrate 128000; these values feed the encoder in
     * start and the publisher's audio settings once headers arrive.
     */
    public RtmpLiveStreamer(final String rtmpUrl) {
        this.sampleRate = 44100;
        this.channels = 1;
        this.bitrate = 128000;
        this.mediaTimestamp = 0L;
        this.streamTimestamp = 0L;
        this.headersSent = false;
        this.running = false;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.publisher = new FentarelMediaPublisher();
        this.encoder = new AudioEncoder();
        this.sdkManager = CameraManager.getInstance();
        this.rtmpUrl = rtmpUrl;
    }

    /**
     * Resets per-session state so a reused instance waits again for a fresh SPS and PPS; it does
     * not start the publisher or encoder, which happens in the video callback once both parameter
     * sets are seen.
     */
    public void start(final StateListener stateListener) {
        this.sps = null;
        this.pps = null;
        this.headersSent = false;
        this.mediaTimestamp = 0L;
        this.streamTimestamp = 0L;
        this.stateListener = stateListener;
        this.sdkManager.addFrameListener(this.nalUnitListener);
        this.publisher.setConnectStateListener(this.rtmpStateListener);
        this.encoder.setBitrate(this.bitrate);
        this.encoder.setChannelCount(this.channels);
        this.encoder.setMode(0);
        this.encoder.setSampleRate(this.sampleRate);
        this.running = true;
    }

    /**
     * running is cleared before the shutdown is posted, so callbacks already queued on the main
     * looper return early; the stop runnable is queued behind them, so encoder and publisher stop
     * only after those callbacks have run.
     */
    public void stop() {
        this.stateListener = null;
        this.sdkManager.removeFrameListener(this.nalUnitListener);
        this.publisher.setConnectStateListener((FentarelMediaPublisher.ConnectStateListener)null);
        this.running = false;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RtmpLiveStreamer.this.encoder.stop();
                RtmpLiveStreamer.this.publisher.stop();
            }
        });
        this.pps = null;
        this.sps = null;
    }

    /**
     * Passes the flag to the encoder's fade-out setting; the publisher's audio configuration is
     * left unchanged.
     */
    public void setMuted(final boolean fadeOut) {
        this.encoder.setFadeOut(fadeOut);
    }

    public void setErrorListener(final ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Level in dB as reported by the encoder; YouTubeLiveController rounds it to one decimal.
     */
    public double getAudioLevel() {
        return this.encoder.getLevelDb();
    }

    /**
     * Handed to encoder.start only after publisher.start has returned, so audio frames never reach
     * the publisher before its video and audio settings are in place.
     */
    AudioEncoder.AudioFrameListener packetListener = new AudioEncoder.AudioFrameListener() {
        @Override
        public void onAudioFrame(final byte[] array, final long timestamp) {
            RtmpLiveStreamer.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!RtmpLiveStreamer.this.running) {
                        return;
                    }
                    try {
                        // The frame is pushed with the encoder's own timestamp, and mediaTimestamp
                        // then follows it.
                        RtmpLiveStreamer.this.publisher.pushAudioFrame(array, array.length, timestamp);
                        // Keep audio and video timestamps from drifting too far apart
                        if (RtmpLiveStreamer.this.mediaTimestamp - RtmpLiveStreamer.this.streamTimestamp > 500000L) {
                            // Audio more than 500000 ahead: video jumps to 150000 behind audio,
                            // e.g. media 1000000 and stream 400000 give stream 850000.
                            RtmpLiveStreamer.this.streamTimestamp = RtmpLiveStreamer.this.mediaTimestamp - 150000L;
                        }
                        else if (RtmpLiveStreamer.this.mediaTimestamp - RtmpLiveStreamer.this.streamTimestamp > 150000L) {
                            // Between 150000 and 500000 ahead: media moves only halfway toward the
                            // new timestamp, e.g. media 1000000 and timestamp 1040000 give
                            // 1020000.
                            RtmpLiveStreamer.this.mediaTimestamp += (timestamp - RtmpLiveStreamer.this.mediaTimestamp) / 2L;
                        }
                        else {
                            RtmpLiveStreamer.this.mediaTimestamp = timestamp;
                        }
                    }
                    catch (MediaException ex) {
                        // Every failure is reported with the single code 0.
                        if (RtmpLiveStreamer.this.errorListener != null) {
                            RtmpLiveStreamer.this.errorListener.onError(0);
                        }
                    }
                }
            });
        }
    };
    
    /**
     * Types 7 and 8 are kept as SPS and PPS, 5 as key frames and 1 as other frames; all are
     * handled on the main thread.
     */
    CameraManager.FrameListener nalUnitListener = new CameraManager.FrameListener() {
        @Override
        public void onFrame(final byte[] array, final int nalType) {
            RtmpLiveStreamer.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!RtmpLiveStreamer.this.running) {
                        return;
                    }
                    // Parameter sets are stored before the headersSent check, so later SPS/PPS
                    // updates still replace the ones prepended to key frames.
                    if (nalType == 7) {
                        RtmpLiveStreamer.this.sps = array;
                    }
                    else if (nalType == 8) {
                        RtmpLiveStreamer.this.pps = array;
                    }
                    // The publisher is started once both SPS and PPS are known
                    if (!RtmpLiveStreamer.this.headersSent && (nalType == 7 || nalType == 8)) {
                        if (RtmpLiveStreamer.this.pps != null && RtmpLiveStreamer.this.sps != null) {
                            // Extra data is SPS followed by PPS: copyOf sizes the array to both
                            // lengths with SPS at the front, and arraycopy fills the rest, e.g. a
                            // 10-byte SPS and a 4-byte PPS give 14 bytes with PPS at offset 10.
                            final byte[] copy = Arrays.copyOf(RtmpLiveStreamer.this.sps, RtmpLiveStreamer.this.pps.length + RtmpLiveStreamer.this.sps.length);
                            System.arraycopy(RtmpLiveStreamer.this.pps, 0, copy, RtmpLiveStreamer.this.sps.length, RtmpLiveStreamer.this.pps.length);
                            try {
                                RtmpLiveStreamer.this.publisher.setVideoExtraData(copy, copy.length);
                                RtmpLiveStreamer.this.publisher.setVideoFps(30);
                                RtmpLiveStreamer.this.publisher.setVideoFormat(0);
                                RtmpLiveStreamer.this.publisher.setUrl(RtmpLiveStreamer.this.rtmpUrl);
                                RtmpLiveStreamer.this.publisher.setAudioFormat(1);
                                RtmpLiveStreamer.this.publisher.setAudioChannels(RtmpLiveStreamer.this.channels);
                                RtmpLiveStreamer.this.publisher.setAudioSampleRate(RtmpLiveStreamer.this.sampleRate);
                                RtmpLiveStreamer.this.publisher.start();
                                RtmpLiveStreamer.this.encoder.start(RtmpLiveStreamer.this.packetListener);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                if (RtmpLiveStreamer.this.errorListener != null) {
                                    RtmpLiveStreamer.this.errorListener.onError(0);
                                }
                            }
                            catch (MediaException ex) {
                                ex.printStackTrace();
                                if (RtmpLiveStreamer.this.errorListener != null) {
                                    RtmpLiveStreamer.this.errorListener.onError(0);
                                }
                            }
                            // Set outside the try, so a failed start is not retried on the next
                            // parameter set.
                            RtmpLiveStreamer.this.headersSent = true;
                        }
                        // Parameter-set units are never pushed as frames themselves, neither here
                        // nor after headers are sent.
                        return;
                    }
                    // Any other unit that arrives before both parameter sets is dropped.
                    if (!RtmpLiveStreamer.this.headersSent) {
                        return;
                    }
                    if (nalType == 7 || nalType == 8) {
                        return;
                    }
                    if (RtmpLiveStreamer.this.pps == null || RtmpLiveStreamer.this.sps == null) {
                        return;
                    }
                    // Previous timestamp, kept for the half-step correction below.
                    final long streamTimestamp = RtmpLiveStreamer.this.streamTimestamp;
                    boolean keyFrame = false;
                    byte[] data = array;
                    // Only types 5 and 1 advance the clock; other types are pushed with the
                    // current value and keyFrame false.
                    if (nalType == 5 || nalType == 1) {
                        RtmpLiveStreamer.this.streamTimestamp += 33300L;
                    }
                    // Key frames are sent with SPS and PPS prepended
                    if (nalType == 5) {
                        // Layout is SPS, then PPS, then the frame.
                        data = new byte[RtmpLiveStreamer.this.pps.length + RtmpLiveStreamer.this.sps.length + array.length];
                        System.arraycopy(RtmpLiveStreamer.this.sps, 0, data, 0, RtmpLiveStreamer.this.sps.length);
                        System.arraycopy(RtmpLiveStreamer.this.pps, 0, data, RtmpLiveStreamer.this.sps.length, RtmpLiveStreamer.this.pps.length);
                        System.arraycopy(array, 0, data, RtmpLiveStreamer.this.pps.length + RtmpLiveStreamer.this.sps.length, array.length);
                        keyFrame = true;
                    }
                    if (RtmpLiveStreamer.this.streamTimestamp - RtmpLiveStreamer.this.mediaTimestamp > 500000L) {
                        // Video more than 500000 ahead of audio: audio is pulled to 150000 behind
                        // video.
                        RtmpLiveStreamer.this.mediaTimestamp = RtmpLiveStreamer.this.streamTimestamp - 150000L;
                    }
                    else if (RtmpLiveStreamer.this.streamTimestamp - RtmpLiveStreamer.this.mediaTimestamp > 150000L) {
                        // Between 150000 and 500000 ahead, this frame advances by half a step,
                        // 16650 instead of 33300: previous 1000000 and media 820000 give 1033300,
                        // a gap of 213300, so the frame goes out at 1016650.
                        RtmpLiveStreamer.this.streamTimestamp = streamTimestamp + 16650L;
                    }
                    try {
                        RtmpLiveStreamer.this.publisher.pushVideoFrame(data, data.length, RtmpLiveStreamer.this.streamTimestamp, keyFrame);
                    }
                    catch (MediaException ex) {
                        ex.printStackTrace();
                        if (RtmpLiveStreamer.this.errorListener != null) {
                            RtmpLiveStreamer.this.errorListener.onError(0);
                        }
                    }
                }
            });
        }
    };

    FentarelMediaPublisher.ConnectStateListener rtmpStateListener = new FentarelMediaPublisher.ConnectStateListener() {
        @Override
        public void onStateChanged(final int state) {
            Log.d(RtmpLiveStreamer.TAG, "RTMP state changed to " + state);
            if (RtmpLiveStreamer.this.stateListener != null) {
                // States 0 to 5 map to the same values and any other value passes through
                // unchanged, so listeners see the publisher's codes as they are; after stop
                // nothing is forwarded, because both listeners are cleared.
                int mappedState = state;
                if (0 == state) {
                    mappedState = 0;
                }
                else if (1 == state) {
                    mappedState = 1;
                }
                else if (2 == state) {
                    mappedState = 2;
                }
                else if (3 == state) {
                    mappedState = 3;
                }
                else if (4 == state) {
                    mappedState = 4;
                }
                else if (5 == state) {
                    mappedState = 5;
                }
                RtmpLiveStreamer.this.stateListener.onStateChanged(mappedState);
            }
        }
    };

    static {
        TAG = "com.fentarel.android.ob.live.n";
    }

    public interface StateListener
    {
        void onStateChanged(final int state);
    }

    public interface ErrorListener
    {
        /**
         * Receives 0 for every failure: push, configuration or start.
         */
        void onError(final int error);
    }
}
