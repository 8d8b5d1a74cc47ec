package com.fentarel.android.sdk.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Records microphone PCM on its own thread. It either encodes the PCM to AAC or, in pass-through
 * mode, hands raw 16-bit samples to the listener.
 */
public class AudioEncoder {
    private static final String TAG = "com.fentarel.android.sdk.media.m";

    public interface AudioFrameListener {
        void onAudioFrame(byte[] data, long timestamp);
    }

    /**
     * Values outside these lists fall back to the first entry: 8000 Hz sample rate and 32000 bit/s
     * bitrate.
     */
    private final Integer[] SAMPLE_RATES = new Integer[] {8000, 11025, 16000, 32000, 44100, 48000};

    private final Integer[] BITRATES = new Integer[] {32000, 64000, 96000, 128000};

    private MediaCodec encoder;

    private AudioRecord recorder;

    private Thread recordThread;
    private boolean recording;

    private AudioFrameListener listener;

    private int sampleRate = SAMPLE_RATES[0];

    private int bitrate = BITRATES[0];

    private int channelMask = AudioFormat.CHANNEL_IN_STEREO;

    private int channelCount = 2;

    private float volume = 1.0f;
    private float fadeStep = 0.0f;

    private int mode;

    private boolean passThrough;

    private float level = 0.0f;

    private long timestampUs;

    public void setMode(int mode) {
        this.mode = mode;

        // mode 1 hands raw PCM to the listener instead of encoding it
        if (mode == 1) {
            this.passThrough = true;
        } else {
            this.passThrough = false;
        }
    }

    public void setSampleRate(int sampleRate) {
        // The int is boxed and matched by value. Example: 22050 is not listed, so it becomes 8000.
        if (Arrays.asList(SAMPLE_RATES).contains(sampleRate)) {
            this.sampleRate = sampleRate;
        } else {
            this.sampleRate = SAMPLE_RATES[0];
        }
    }

    public void setBitrate(int bitrate) {
        if (Arrays.asList(BITRATES).contains(bitrate)) {
            this.bitrate = bitrate;
        } else {
            this.bitrate = BITRATES[0];
        }
    }

    public void setChannelCount(int channelCount) {

        // Any count other than 1 means stereo; for example 0 or 6 both give 2 channels.
        if (channelCount == 1) {
            this.channelMask = AudioFormat.CHANNEL_IN_MONO;
            this.channelCount = 1;
        } else {
            this.channelMask = AudioFormat.CHANNEL_IN_STEREO;
            this.channelCount = 2;
        }
    }

    public void start(AudioFrameListener listener) throws IOException {

        this.listener = listener;

        // The size is taken for stereo even when recording mono, then multiplied by 10.
        int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 10;

        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                this.sampleRate,
                this.channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.channelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, this.channelMask);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Reads are capped at 4096 bytes, which is below this input size.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // Set before the thread starts, so its loop does not exit on its first check.
        recording = true;

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // At most 4096 bytes are read per pass.
                byte[] buffer = new byte[Math.min(4096, bufferSize)];
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                // The arrays are fetched once, and the buffer indexes returned by dequeue are
                // looked up in them.
                ByteBuffer[] codecInputBufferArray = encoder.getInputBuffers();
                ByteBuffer[] codecOutputBufferArray = encoder.getOutputBuffers();

                // Timestamps restart from 0 on each start.
                timestampUs = 0;

                if (recorder != null) {
                    recorder.startRecording();
                }

                while (recording && !Thread.interrupted()) {

                    // Drains every encoded buffer that is ready before reading more PCM. A timeout
                    // of 0 means it does not wait, and any negative index ends the drain.
                    while (!passThrough) {
                        int outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);

                        if (outputBufferIndex >= 0) {

                            int outputBufferSize = info.size;
                            ByteBuffer outputBuffer = codecOutputBufferArray[outputBufferIndex];
                            byte[] outputData = new byte[outputBufferSize];

                            outputBuffer.position(info.offset);
                            outputBuffer.limit(info.offset + outputBufferSize);

                            outputBuffer.get(outputData, 0, outputBufferSize);
                            // Restores the position before the buffer goes back to the codec.
                            outputBuffer.position(info.offset);

                            AudioFrameListener outputListener = AudioEncoder.this.listener;
                            if (outputListener != null) {
                                outputListener.onAudioFrame(outputData, info.presentationTimeUs);
                            }

                            encoder.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            break;
                        }
                    }

                    int read = recorder.read(buffer, 0, buffer.length);

                    if (read > 0) {

                        // Two bytes per 16-bit sample: 4096 bytes give 2048 samples, or 1024 per
                        // channel in stereo.
                        int samples = read >> 1;
                        short[] audioData = new short[samples];
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);

                        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
                        shortBuffer.get(audioData);

                        // Samples are only scaled while a fade runs or the volume is not 1.
                        if (fadeStep != 0 || volume != 1.0f) {

                            for (int i = 0; i < samples; i++) {
                                audioData[i] = (short) (audioData[i] * volume);
                                // The volume moves one step per sample. On passing 1 it clamps and
                                // leaves the rest of the buffer unscaled. On dropping below 0 it
                                // stays at 0, so the remaining samples are silent.
                                volume += fadeStep;

                                if (volume > 1f) {
                                    volume = 1f;
                                    fadeStep = 0f;
                                    break;
                                } else if (volume < 0f) {
                                    volume = 0f;
                                    fadeStep = 0f;
                                }
                            }

                            // convert back to byte[]
                            shortBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                            // Written back into the byte buffer, so both the encoder and
                            // pass-through get the scaled samples.
                            shortBuffer.put(audioData);
                        }

                        float sq_sum = 0;
                        // Only every channelCount-th sample, the first channel, goes into the
                        // level.
                        for (int i = 0; i < samples; i += channelCount) {
                            sq_sum += audioData[i] * audioData[i];
                        }

                        // RMS is normalized to full scale (32768) and smoothed as 80% old level
                        // plus 20% new.
                        float rms = (float) Math.sqrt(sq_sum / (samples / channelCount));
                        level = level * 0.80f + rms / 32768.0f * 0.20f;

                        // 2 here stands for PCM_16BIT (bytes per sample)
                        timestampUs += 1000000L * read / (channelCount * sampleRate * 2);

                        // The timestamp is advanced before use, so each chunk carries the time at
                        // its end. Example: 4096 bytes of 44100 Hz stereo add 1000000*4096/176400
                        // = 23219 µs.
                        if (passThrough) {
                            AudioFrameListener frameListener = AudioEncoder.this.listener;
                            if (frameListener != null) {
                                // The listener gets the whole shared array, which is refilled on
                                // the next read. Only the first read bytes are from this pass.
                                frameListener.onAudioFrame(buffer, timestampUs);
                            }
                        } else {

                            // Waits up to 8000 µs for an input slot; if none frees up, this chunk
                            // is dropped.
                            int codecInputBufferIndex = encoder.dequeueInputBuffer(8000);

                            if (codecInputBufferIndex >= 0) {

                                ByteBuffer codecInputBuffer = codecInputBufferArray[codecInputBufferIndex];
                                codecInputBuffer.clear();
                                // The whole array is copied, but only read bytes are queued.
                                codecInputBuffer.put(buffer);
                                encoder.queueInputBuffer(codecInputBufferIndex, 0, read, timestampUs, 0);
                            } else {
                                Log.e(TAG, "drop audio frames");
                            }
                        }
                    }
                }

                // The recorder and encoder are released on this thread once the loop ends, so
                // stop() only signals it.
                recorder.stop();
                recorder.release();
                encoder.stop();
                encoder.release();
            }
        });

        recordThread.start();
    }

    public void stop() {
        // With the listener cleared first, the thread delivers nothing further once it checks the
        // listener again.
        listener = null;
        recording = false;

        if (recordThread != null) {
            recordThread.interrupt();
        }
    }

    public void setFadeOut(boolean fadeOut) {
        if (fadeOut) {
            // The step is 50/(rate*channels) per sample, so a full fade between 0 and 1 lasts 1/50
            // s. Example: 44100 Hz stereo gives a step of about 0.000567, or 1764 samples. Uses
            // the rate and channel count set at call time.
            this.fadeStep = -50f / (sampleRate * channelCount);
        } else {
            this.fadeStep = 50f / (sampleRate * channelCount);
        }
    }

    public double getLevelDb() {
        // Full scale is 0 dB, and a level of 0 gives negative infinity.
        return 20.0 * Math.log10(this.level);
    }
}
