/*
 * Decodes the first track of an audio file to raw PCM on a background thread. Each chunk is
 * written to temp_pcm.pcm in the editor temp folder and also kept in memory. A single shared
 * instance comes from getInstance. startDecoding opens a MediaExtractor and a MediaCodec decoder
 * on the calling thread and then starts decodeLoop, which feeds samples, collects output, releases
 * everything and reports the PCM path through DecodeCallback. The extractor, decoder, output
 * stream and endOfStream flag are instance fields shared by both threads.
 */
package com.fentarel.mediaeditor.videoeditor.decode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioDecoder {

    /**
     * 声音采样率
     */
    private int sampleRate = 0;

    /**
     * 声音通道数。
     */
    private int channelCount = 0;

    /**
     * 解码文件。
     */
    private MediaExtractor extractor;

    /**
     * 解码器
     */
    private MediaCodec decoder;

    /**
     * 判断文件是否解码完毕。
     */
    private boolean endOfStream;

    /**
     * volatile lets the unlocked first null check in getInstance see a fully built object; the
     * second check inside the lock keeps two threads from creating two instances.
     */
    private static volatile AudioDecoder instance = null;

    public static AudioDecoder getInstance() {
        if (instance == null) {
            synchronized (AudioDecoder.class) {
                if (instance == null) {
                    instance = new AudioDecoder();
                }
            }
        }
        return instance;
    }

    /**
     * 解码回调
     */
    public interface DecodeCallback {
        void onDecodeStart();

        void onDecodeFinish(String path);

        void onDecodeError();
    }

    private DecodeCallback callback;

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    /**
     * 用于保存 解码之后的PCM数据
     */
    private LinkedList<byte[]> pcmChunks = new LinkedList<byte[]>();

    /**
     * Called from the decode thread for each output buffer; the list has no locking and is not
     * cleared between decodes.
     */
    public void addPcmChunk(byte[] pcmChunk) {
        pcmChunks.add(pcmChunk);
    }

    /**
     * 解码 线程
     */
    Runnable decodeTask = new Runnable() {
        @Override
        public void run() {
            decodeLoop();
        }
    };

    private DataOutputStream output;

    /**
     * Must not be called again before onDecodeFinish or onDecodeError, because it replaces the
     * extractor and decoder that a running decode thread is using. Only track 0 is examined, so a
     * file whose first track is not audio is rejected.
     */
    public void startDecoding(String inputMusic) {
        if (callback != null) {
            callback.onDecodeStart();
        }
        try {
            endOfStream = false;
            extractor = new MediaExtractor();
            extractor.setDataSource(inputMusic);
            MediaFormat format = extractor.getTrackFormat(0);
            // This branch returns without calling onDecodeError, so the caller hears only
            // onDecodeStart.
            if (format == null) {
                Log.e("tag", "format is null");
                extractor.release();
                extractor = null;
                return;
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                Log.e("tag", mime);
                extractor.selectTrack(0);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration = format.getLong(MediaFormat.KEY_DURATION);
            } else {
                extractor.release();
                extractor = null;
                if (callback != null) {
                    callback.onDecodeError();
                }
                return;
            }
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            if (decoder == null) {
                Log.e("tag", "mDecoder is null");
                return;
            }
            decoder.start();
            // From here on the work runs on the new thread, and startDecoding returns at once.
            new Thread(decodeTask).start();
        } catch (IOException e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (callback != null) {
                callback.onDecodeError();
            }
        }
    }

    private void decodeLoop() {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A zero timeout makes both dequeue calls return immediately, so the loop polls instead of
        // blocking.
        long kTimeOutUs = 0;
        String path = EditorPaths.tempDir + "temp_pcm.pcm";
        try {
            // If the file cannot be created, output stays null: decoding still runs, chunks are
            // still kept in memory, and after onDecodeError the thread still calls onDecodeFinish
            // with this path.
            output = new DataOutputStream(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onDecodeError();
            }
        }
        boolean inputDone = false;
        while (!endOfStream) {
            int inputIndex = inputDone ? -1 : decoder.dequeueInputBuffer(kTimeOutUs);
            // Output is polled on every pass, so it is drained after the end-of-stream flag is queued.
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);
                // readSampleData returns a negative size once the extractor has no more samples;
                // an empty buffer flagged end-of-stream tells the decoder to flush.
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
            int outIndex = decoder.dequeueOutputBuffer(info, kTimeOutUs);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // get reads info.size bytes from the buffer's current position; clear then
                    // resets position and limit before the buffer goes back to the codec.
                    ByteBuffer outBuffer = outputBuffers[outIndex];
                    byte[] chunk = new byte[info.size];
                    outBuffer.get(chunk);
                    outBuffer.clear();
                    addPcmChunk(chunk);
                    try {
                        if (output != null) {
                            output.write(chunk);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onDecodeError();
                        }
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfStream = true;
                    }
                    break;
            }
        }
        // Teardown order is codec, extractor, file, then callback, so the PCM file is complete and
        // closed by the time onDecodeFinish receives its path.
        endOfStream = true;
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        if (callback != null) {
            callback.onDecodeFinish(path);
        }
    }
}
