/*
 * Plays back one media file and an optional second audio file by pulling samples from
 * MediaExtractor into MediaCodec decoders. prepare() opens the sources and starts up to three
 * decoders: video, the file's own audio, and the extra audio ("music"). start() then runs each
 * existing decoder on its own worker thread. Video frames are paced against the wall clock and
 * rendered to the Surface, and both audio streams are written to their own AudioTrack. All loops
 * share the public finished flag, so the first stream to reach end of stream stops the others.
 * Failures go through stopWithError, which reports onComplete(true).
 */
package com.fentarel.mediaeditor.videoeditor.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * run() does no decoding on this thread itself; it only launches the worker threads, so decoding
 * happens outside the Thread object that start() was called on.
 */
public class MediaDecoder extends Thread {
    /**
     * reportDuration gets the video track's KEY_DURATION in microseconds, while reportProgress
     * gets milliseconds (sample time divided by 1000). onComplete(false) comes from the video loop
     * after a clean end, and onComplete(true) comes from stopWithError.
     */
    public interface DecodeListener {
        void reportDuration(long duration);
        void reportProgress(long progress);
        void onComplete(boolean isError);
    }
    private DecodeListener listener;
    private String sourcePath;
    private String audioPath;
    private Surface surface;
    private long startMs;
    private long endMs;
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    private MediaExtractor musicExtractor;
    private MediaCodec videoDecoder;
    private MediaCodec audioDecoder;
    private MediaCodec musicDecoder;
    /**
     * Shared stop flag read once per iteration by every decode loop. It is set by whichever loop
     * dequeues an output end-of-stream and by stopWithError. decodeVideoLoop also resets it to the
     * current error value when it begins.
     */
    public boolean finished;
    /**
     * Divides every presentation time queued to the video and audio decoders. On API 23+ it is
     * also the AudioTrack speed for the file's own audio; the music stream ignores it.
     */
    private float playbackRate = 1.0f;
    /**
     * Sample time the extractor landed on after seeking to startMs. The video and audio branches
     * both write it, so the track handled later in track order wins. The video loop subtracts it
     * when pacing frames.
     */
    private long seekOffsetUs;
    private long musicOffsetUs;
    private long musicStartMs;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaFormat musicFormat;
    /**
     * Both volumes are applied through AudioTrack.setVolume before every chunk is written, on API
     * 21+ only.
     */
    private float musicVolume;
    private float audioVolume;
    private boolean muteAudio;
    private int sampleRate = 0;
    private int channelCount = 0;
    /**
     * Set by stopWithError and cleared by prepare. It suppresses the video loop's
     * onComplete(false), and it is copied into finished so that a failed prepare ends the video
     * loop at once.
     */
    private boolean error;

    /**
     * Read when samples are queued and when the audio AudioTrack is created. Set it before
     * start(), because the AudioTrack speed is fixed when the track is built.
     */
    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on the next decoded chunk, because the audio loop reapplies the volume before
     * each write.
     */
    public void setAudioVolume(float volume) {
        this.audioVolume = volume;
    }

    public void setMusicVolume(float volume) {
        this.musicVolume = volume;
    }

    /**
     * Must be set before prepare(): openAudioSources opens the music file only when this path is
     * non-empty at that moment.
     */
    public void setAudioPath(String path) {
        this.audioPath = path;
    }

    public void setMuteAudio(boolean mute) {
        this.muteAudio = mute;
    }

    /**
     * In milliseconds. openMusicTrack reads it during prepare(), so a later call has no effect on
     * the seek.
     */
    public void setMusicStartMs(long startMs) {
        this.musicStartMs = startMs;
    }

    /**
     * beginMs and endMs are milliseconds. endMs is multiplied by 1000 and compared with extractor
     * sample times in microseconds. Nothing is opened until prepare().
     */
    public MediaDecoder(String path, Surface surface, long beginMs, long endMs, DecodeListener listener) {
        sourcePath = path;
        this.surface = surface;
        startMs = beginMs;
        this.endMs = endMs;
        this.listener = listener;
    }

    /**
     * Must run before start(). If opening fails, stopWithError has already fired onComplete(true)
     * and some decoder fields may stay null, so run() launches only the loops whose decoders
     * exist.
     */
    public void prepare() {
        error = false;
        openAudioSources();
    }

    @Override
    public void run() {
        if (videoDecoder != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeVideoLoop();
                }
            }).start();
        }
        if (audioDecoder != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeAudioLoop();
                }
            }).start();
        }
        if (musicDecoder != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeMusicLoop();
                }
            }).start();
        }
    }

    /**
     * Opens the same source twice so the video and audio tracks have independent read positions,
     * one extractor per loop. The music file is opened first. Every track is then classified by
     * its MIME prefix and gets its own configured, started decoder.
     */
    public void openAudioSources() {
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(sourcePath);

            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(sourcePath);

            if (!TextUtils.isEmpty(audioPath)) {
                openMusicTrack();
            }

            for (int j = 0; j < videoExtractor.getTrackCount(); j++) {
                MediaFormat format = videoExtractor.getTrackFormat(j);

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoFormat = format;
                    videoExtractor.selectTrack(j);

                    // A video track without a duration aborts the whole open through
                    // stopWithError, before any later track in the file is examined.
                    if (!format.containsKey(MediaFormat.KEY_DURATION)) {
                        stopWithError(true);
                        return;
                    }
                    long durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    if (listener != null) {
                        listener.reportDuration(durationUs);
                    }

                    // Seeks only when startMs lies inside the track. Example: startMs 5000 with a
                    // duration of 12,000,000 µs (12,000 ms) seeks to 5,000,000 µs. The closest
                    // sync sample may be earlier, for example 4,800,000, and that value becomes
                    // seekOffsetUs.
                    if (startMs > 0 && startMs < durationUs/1000) {
                        videoExtractor.seekTo(startMs*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        seekOffsetUs = videoExtractor.getSampleTime();
                    }

                    videoDecoder = MediaCodec.createDecoderByType(mime);
                    // With a Surface, decoded frames are rendered to it on release. Without one,
                    // frames are decoded but only discarded.
                    if (surface != null) {
                        videoDecoder.configure(format, surface, null, 0);
                    } else {
                        videoDecoder.configure(format, null, null, 0);
                    }
                    videoDecoder.start();
                } else if (mime.startsWith("audio/")) {
                    audioFormat = format;

                    audioExtractor.selectTrack(j);

                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    long durationUs = format.getLong(MediaFormat.KEY_DURATION);

                    // Same seek rule as the video track, so a file with both tracks ends with
                    // seekOffsetUs taken from whichever of the two comes later.
                    if (startMs > 0 && startMs < durationUs/1000) {
                        audioExtractor.seekTo(startMs*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        seekOffsetUs = audioExtractor.getSampleTime();
                    }

                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(format, null, null, 0);
                    audioDecoder.start();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopWithError(true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopWithError(true);
        } catch (IOException e) {
            e.printStackTrace();
            stopWithError(true);
        }
    }

    /**
     * Mirrors the audio-track setup for the separate audio file, seeking to musicStartMs. It
     * applies no endMs cutoff, and the music loop later feeds the file until its extractor runs
     * dry.
     */
    public void openMusicTrack() {
        try {
            musicExtractor = new MediaExtractor();
            musicExtractor.setDataSource(audioPath);

            for (int j = 0; j < musicExtractor.getTrackCount(); j++) {
                MediaFormat format = musicExtractor.getTrackFormat(j);

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    musicFormat = format;

                    musicExtractor.selectTrack(j);

                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    long durationUs = format.getLong(MediaFormat.KEY_DURATION);

                    // Example: musicStartMs 3000 on a 60,000,000 µs file seeks to 3,000,000 µs. A
                    // value of 0 or beyond the end plays from the start.
                    if (musicStartMs > 0 && musicStartMs < durationUs/1000) {
                        musicExtractor.seekTo(musicStartMs*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        musicOffsetUs = musicExtractor.getSampleTime();
                    }

                    musicDecoder = MediaCodec.createDecoderByType(mime);
                    musicDecoder.configure(format, null, null, 0);
                    musicDecoder.start();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopWithError(true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopWithError(true);
        } catch (IOException e) {
            e.printStackTrace();
            stopWithError(true);
        }
    }

    /**
     * Feeds the decoder until the input end and drains it until the output end-of-stream. Output
     * frames are held back until their scaled presentation time, measured from the first decoded
     * frame. sawInputEOS stays true while input is still being fed and turns false once the
     * end-of-stream buffer is queued.
     */
    private void decodeVideoLoop() {
        try {
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            boolean sawInputEOS = true;

            ByteBuffer[] videoInputBuffers = videoDecoder.getInputBuffers();
            videoDecoder.getOutputBuffers();
            // If prepare() failed, error is true here and the loop body never runs; the decoder is
            // just released.
            finished = error;
            long currPts = 0;
            boolean firstClip = false;
            while (!finished) {
                if (sawInputEOS) {
                    // Both dequeue calls wait up to 10,000 µs (10 ms), so the loop keeps cycling
                    // even when the codec has no buffer free.
                    int inputBufIndex = videoDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = videoInputBuffers[inputBufIndex];

                        int sampleSize = videoExtractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = videoExtractor.getSampleTime();
                        // Progress is reported for every sample read, including one past endMs,
                        // and is skipped only when getSampleTime returns -1 at the end of the
                        // file.
                        if (listener != null && presentationTimeUs >= 0) {
                            listener.reportProgress(presentationTimeUs/1000);
                        }

                        // Input ends either when the extractor has no more data or when the sample
                        // is past the cut. Example: endMs 8000 gives a cutoff of 8,000,000 µs, so
                        // a sample at 8,033,000 queues end-of-stream instead.
                        if (sampleSize > 0 && presentationTimeUs <= endMs*1000) {
                            videoBufferInfo.offset = 0;
                            videoBufferInfo.size = sampleSize;
                            videoBufferInfo.presentationTimeUs = presentationTimeUs;
                            if ((videoExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
                                videoBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            }
                            // Timestamps are compressed by the rate. At 2.0, a sample at 4,000,000
                            // µs is queued as 2,000,000 µs, so output times already include the
                            // rate.
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, (long) (presentationTimeUs/playbackRate), 0);
                            videoExtractor.advance();
                        } else {
                            Log.e("VideoDecodeThread", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = false;
                        }
                    }
                }

                int outputBufIndex = videoDecoder.dequeueOutputBuffer(videoBufferInfo, 10000);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.e("VideoDecodeThread", "INFO_OUTPUT_FORMAT_CHANGED format : " + videoDecoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.e("VideoDecodeThread", "INFO_TRY_AGAIN_LATER");
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.e("VideoDecodeThread", "INFO_OUTPUT_BUFFERS_CHANGED");
                        videoDecoder.getOutputBuffers();
                        break;
                    default:
                        // The wall-clock anchor is taken at the first real output frame, not at
                        // thread start, so decoder start-up latency does not shift pacing.
                        if (!firstClip) {
                            currPts = System.currentTimeMillis();
                            firstClip = true;
                        }
                        try {
                            // Wait until the frame's presentation time relative to playback start
                            long sleepTime = videoBufferInfo.presentationTimeUs/1000 - (System.currentTimeMillis() - currPts) - (long) (seekOffsetUs/playbackRate)/1000;
                            // Example at rate 1 with seekOffsetUs 4,800,000: the first frame at
                            // 4,800,000 µs gives 4800 − 0 − 4800 = 0, with no wait. A frame at
                            // 4,833,333 µs reached 10 ms later gives 4833 − 10 − 4800 = 23 ms of
                            // sleep. Dividing the offset by the rate keeps it on the same scale as
                            // the queued timestamps.
                            if (sleepTime > 0) {
                                sleep(sleepTime);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The second argument renders the buffer to the Surface. Without a Surface
                        // the frame is just returned to the codec.
                        if (surface != null) {
                            videoDecoder.releaseOutputBuffer(outputBufIndex, true);
                        } else {
                            videoDecoder.releaseOutputBuffer(outputBufIndex, false);
                        }
                        break;
                }

                // Raising the shared flag here also ends the audio and music loops at their next
                // iteration check.
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e("VideoDecodeThread", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    finished = true;
                    break;
                }
            }
            // The decoder and extractor are released before the listener is told, so a listener
            // that reuses the source does not race these handles.
            releaseVideo();
            if (listener != null && !error) {
                listener.onComplete(false);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopWithError(true);
        }
    }

    /**
     * Same feed-and-drain pattern as the video loop, but with no wall-clock pacing. Decoded PCM
     * goes to a streaming AudioTrack whose blocking write sets the playback speed of this loop.
     */
    private void decodeAudioLoop() {
        AudioTrack audioTrack = null;
        try {
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            boolean sawInputEOS = true;

            ByteBuffer[] audioInputBuffers  = audioDecoder.getInputBuffers();
            ByteBuffer[] audioOutputBuffers = audioDecoder.getOutputBuffers();
            int outputBufIndex;
            while (!finished) {
                if (sawInputEOS) {
                    int inputBufIndex = audioDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = audioInputBuffers[inputBufIndex];

                        int sampleSize = audioExtractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = audioExtractor.getSampleTime();
                        if (sampleSize > 0 && presentationTimeUs <= endMs*1000) {
                            audioBufferInfo.offset = 0;
                            audioBufferInfo.size = sampleSize;
                            audioBufferInfo.presentationTimeUs = presentationTimeUs;
                            if ((audioExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
                                audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            }
                            audioDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, (long) (presentationTimeUs/playbackRate), 0);
                            audioExtractor.advance();
                        } else {
                            audioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = false;
                        }
                    }
                }

                outputBufIndex = audioDecoder.dequeueOutputBuffer(audioBufferInfo, 10000);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Replaces the container format with the decoder's real output format, so
                        // the AudioTrack built later uses the decoded sample rate and channel
                        // count.
                        audioFormat = audioDecoder.getOutputFormat();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        audioOutputBuffers = audioDecoder.getOutputBuffers();
                        break;
                    default:
                        // Copies the PCM into a fresh array of exactly info.size bytes, then
                        // clears the codec buffer before returning it.
                        ByteBuffer buffer = audioOutputBuffers[outputBufIndex];
                        final byte[] chunk = new byte[audioBufferInfo.size];
                        buffer.get(chunk);
                        buffer.clear();
                        if (audioBufferInfo.size > 0) {
                            // The track is created lazily on the first non-empty chunk. One
                            // channel maps to mono and any other count to stereo. 16-bit PCM is
                            // assumed, and the buffer is twice the platform minimum.
                            if (audioTrack == null) {
                                int sampleRate = audioFormat.getInteger("sample-rate");//采样率
                                int channels = audioFormat.getInteger("channel-count");//声音通道数量
                                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                int playBufferSize;
                                if (channels == 1) {
                                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                } else {
                                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                                }
                                playBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                                        AudioFormat.ENCODING_PCM_16BIT);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                                        AudioFormat.ENCODING_PCM_16BIT, playBufferSize*2, AudioTrack.MODE_STREAM);
                                // Below API 23 the speed cannot be set, so the rate only changes
                                // the queued timestamps there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioTrack.setPlaybackParams(audioTrack.getPlaybackParams().setSpeed(playbackRate));
                                }
                                audioTrack.play();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                audioTrack.setVolume(audioVolume);
                            }
                            audioTrack.write(chunk, 0, audioBufferInfo.size);
                        }
                        audioDecoder.releaseOutputBuffer(outputBufIndex, false);
                        break;
                }

                // The output end-of-stream of the file's own audio also stops video and music
                // through the shared flag.
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    finished = true;
                    break;
                }
            }
            // A normal exit stops the AudioTrack before releasing it; the exception path below
            // releases it without stopping.
            releaseAudio();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopWithError(true);
            releaseAudio();
            if (audioTrack != null) {
                audioTrack.release();
            }
        }
    }

    /**
     * Feeds the separate audio file with unscaled timestamps and no endMs cutoff, then writes it
     * at musicVolume to its own AudioTrack. Its end-of-stream raises the shared flag too, so a
     * music file shorter than the clip ends video and audio playback early.
     */
    private void decodeMusicLoop() {
        AudioTrack audioTrack = null;
        try {
            MediaCodec.BufferInfo musicBufferInfo = new MediaCodec.BufferInfo();
            boolean sawInputEOS = true;

            ByteBuffer[] musicInputBuffers  = musicDecoder.getInputBuffers();
            ByteBuffer[] musicOutputBuffers = musicDecoder.getOutputBuffers();
            int outputBufIndex;
            while (!finished) {
                if (sawInputEOS) {
                    int inputBufIndex = musicDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = musicInputBuffers[inputBufIndex];

                        int sampleSize = musicExtractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = musicExtractor.getSampleTime();
                        if (sampleSize > 0) {
                            musicDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                            musicExtractor.advance();
                        } else {
                            musicDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = false;
                        }
                    }
                }

                outputBufIndex = musicDecoder.dequeueOutputBuffer(musicBufferInfo, 10000);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        musicFormat = musicDecoder.getOutputFormat();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        musicOutputBuffers = musicDecoder.getOutputBuffers();
                        break;
                    default:
                        ByteBuffer buffer = musicOutputBuffers[outputBufIndex];
                        final byte[] chunk = new byte[musicBufferInfo.size];
                        buffer.get(chunk);
                        buffer.clear();
                        if (musicBufferInfo.size > 0) {
                            if (audioTrack == null) {
                                // Uses the decoder's output format when INFO_OUTPUT_FORMAT_CHANGED
                                // arrived before the first chunk; otherwise it uses the container
                                // format from openMusicTrack.
                                int sampleRate = musicFormat.getInteger("sample-rate");//采样率
                                int channels = musicFormat.getInteger("channel-count");//声音通道数量
                                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                int playBufferSize;
                                if (channels == 1) {
                                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                } else {
                                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                                }
                                playBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                                        AudioFormat.ENCODING_PCM_16BIT);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                                        AudioFormat.ENCODING_PCM_16BIT, playBufferSize*2, AudioTrack.MODE_STREAM);
                                // No setPlaybackParams call here, so this stream plays at normal
                                // speed whatever playbackRate is.
                                audioTrack.play();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                audioTrack.setVolume(musicVolume);
                            }
                            audioTrack.write(chunk, 0, musicBufferInfo.size);
                        }
                        musicDecoder.releaseOutputBuffer(outputBufIndex, false);
                        break;
                }

                if ((musicBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    finished = true;
                    break;
                }
            }
            // Releases the codec and extractor, then stops and frees the AudioTrack created inside
            // this loop.
            releaseMusic();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopWithError(true);
            releaseMusic();
            if (audioTrack != null) {
                audioTrack.release();
            }
        }
    }

    /**
     * Marks the failure, raises finished so that running loops exit at their next check,
     * interrupts this Thread object, and reports onComplete with the same flag. It is called from
     * both open methods and from the exception path of every loop.
     */
    public void stopWithError(boolean flag) {
        error = flag;
        finished = true;
        interrupt();
        if (listener != null) {
            listener.onComplete(flag);
        }
    }

    /**
     * Each handle is null-checked and then nulled, so a second call does nothing. Any exception
     * during stop or release is printed and swallowed.
     */
    public void releaseVideo() {
        try {
            if (videoExtractor != null) {
                videoExtractor.release();
                videoExtractor = null;
            }
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.release();
                videoDecoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same release pattern for the audio extractor and decoder, called on both the normal and
     * exception exits of decodeAudioLoop.
     */
    public void releaseAudio() {
        try {
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same release pattern for the music extractor and decoder, called on both exits of
     * decodeMusicLoop.
     */
    public void releaseMusic() {
        try {
            if (musicExtractor != null) {
                musicExtractor.release();
                musicExtractor = null;
            }
            if (musicDecoder != null) {
                musicDecoder.stop();
                musicDecoder.release();
                musicDecoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
