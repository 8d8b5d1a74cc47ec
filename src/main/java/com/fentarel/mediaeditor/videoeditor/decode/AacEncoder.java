/*
 * Encodes raw PCM audio into an AAC stream framed with ADTS headers, sending it either to a file
 * or to any ByteSink. The four-argument constructor configures and starts a MediaCodec AAC-LC
 * encoder. After that, encodeChunk feeds one chunk and drains whatever output is ready,
 * signalEndOfStream flushes the rest, and release frees the codec, in that order. sendPacket puts
 * a 7-byte ADTS header in front of each output packet and hands it to the sink. transcode wires
 * these steps together: it builds a second encoder whose sink is this object, so onEncoded writes
 * every packet to the output file.
 */
package com.fentarel.mediaeditor.videoeditor.decode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEncoder implements ByteSink {
    /**
     * 接收编码后的AAC数据
     */
    private ByteSink sink;

    private MediaCodec encoder;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private EncodeCallback callback;

    private FileInputStream input = null;
    private String inputPath = "";
    /**
     * Opened by transcode before any chunk is encoded; onEncoded writes into it, so it has to be
     * open whenever the inner encoder can emit a packet.
     */
    private FileOutputStream output = null;
    private String outputPath = "";

    public interface EncodeCallback {
        void onEncodeStart();

        void onEncodeFinish(String outputPath);

        void onEncodeError();
    }

    public void setCallback(EncodeCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化
     */
    public AacEncoder(String inputPath, String outputPath) {
        // Only stores the paths; encoder stays null, so an object built this way does its work
        // through transcode, which creates its own encoder.
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    /**
     * 初始化
     */
    public AacEncoder(ByteSink sink, int sampleRate, int channelCount, int bitRate) throws IOException {
        this.sink = sink;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Caps each input buffer at 10240 bytes, the same size transcode uses for its chunks, so
        // one chunk fits one buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10240);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (encoder == null) {
            Log.e("problem", "create mediaEncode failed");
            return;
        }
        encoder.start();
        inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void encodeChunk(byte[] chunkPCM, int len) {
        // Blocks until an input buffer is free. The whole chunkPCM array is copied in, but only
        // the first len bytes are queued, so a short final chunk sends no leftover bytes from the
        // previous one.
        int inputIndex = encoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            inputBuffer.clear();
            inputBuffer.put(chunkPCM);
            encoder.queueInputBuffer(inputIndex, 0, len, System.nanoTime(), 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Drains every output packet that is ready without waiting; a buffers-changed notice
        // refreshes outputBuffers, and any other negative index ends the drain.
        int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
                outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                continue;
            }
            if (sink != null) {
                sendPacket(outputBuffers[outputIndex], bufferInfo);
            }
            encoder.releaseOutputBuffer(outputIndex, false); // 释放资源，这时候可以继续使用这个buffer
            outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Reads the PCM file 256 KiB at a time and feeds 10240-byte chunks; a 25000-byte read gives
     * chunks of 10240, 10240 and 4520. onEncodeFinish fires from finally, but not after an error.
     */
    public void transcode() {
        if (callback != null) {
            callback.onEncodeStart();
        }
        long start = System.currentTimeMillis();
        AacEncoder aacEncoder = null;
        boolean failed = false;
        try {
            // Fixed at 44100 Hz stereo and 128*1024 bit/s; writeAdtsHeader hard-codes the matching
            // frequency index 4 and channel configuration 2, so a change to this format also needs
            // the header changed.
            aacEncoder = new AacEncoder(this, 44100, 2, 128 * 1024);
            input = new FileInputStream(inputPath);
            // Opened after the encoder is built but before the first encodeChunk, which is the
            // earliest point at which onEncoded can be called.
            output = new FileOutputStream(outputPath);
            byte[] buf = new byte[256 * 1024];
            byte[] chunk = new byte[10240];
            int n;
            while ((n = input.read(buf)) > 0) {
                for (int offset = 0; offset < n; offset += 10240) {
                    int length = 10240;
                    if (n - offset < length) {
                        length = n - offset;
                    }
                    System.arraycopy(buf, offset, chunk, 0, length);
                    aacEncoder.encodeChunk(chunk, length);
                }
            }
            // Flushes the packets still held inside the codec; without this call the tail of the
            // audio would not reach the file.
            aacEncoder.signalEndOfStream();
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            if (callback != null) {
                callback.onEncodeError();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A write error inside onEncoded reports onEncodeError but leaves failed false, so in
            // that case onEncodeFinish still follows.
            if (callback != null && !failed) {
                callback.onEncodeFinish(outputPath);
            }
        }
        // Runs after the streams are closed, and also after a caught IOException, since the catch
        // does not rethrow.
        if (aacEncoder != null) {
            aacEncoder.release();
        }
        long wasteTimeMills = System.currentTimeMillis() - start;
        Log.i("success", "wasteTimeMills is : " + (int) wasteTimeMills);
    }

    @Override
    public void onEncoded(byte[] data) {
        try {
            output.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onEncodeError();
            }
        }
    }

    /**
     * Builds a 7-byte ADTS header with no CRC for an AAC-LC, 44.1 kHz stereo frame; packetLen must
     * include the 7 header bytes. The 13-bit frame length is split over bytes 3 to 5: for a
     * 378-byte frame, byte 2 is 0x50, byte 3 is 0x80, byte 4 is 378 >> 3 = 47 and byte 5 is (2 <<
     * 5) + 0x1F = 0x5F.
     */
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = 4; // 44.1KHz
        int chanCfg = 2; // CPE

        packet[0]=(byte)0xFF;
        // Together with 0xFF this gives the 12-bit sync word followed by MPEG-2, layer 0 and
        // protection absent, which is why the header is 7 bytes rather than 9.
        packet[1]=(byte)0xF9;

        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The low 5 bits of byte 5 and the top 6 bits of byte 6 form the buffer fullness 0x7FF,
        // and the last 2 bits of byte 6 mark a single raw data block.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Copies the payload in [offset, offset + size) into a new array after the header, then resets
     * the buffer position to offset before the codec takes the buffer back. A 371-byte payload
     * gives a 378-byte packet.
     */
    private void sendPacket(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        int outBitsSize = bufferInfo.size;
        int outPacketSize = outBitsSize + 7;
        outputBuffer.position(bufferInfo.offset);
        outputBuffer.limit(bufferInfo.offset + outBitsSize);
        byte[] outData = new byte[outPacketSize];
        writeAdtsHeader(outData, outPacketSize);
        outputBuffer.get(outData, 7, outBitsSize);
        outputBuffer.position(bufferInfo.offset);
        sink.onEncoded(outData);
    }

    /**
     * Queues an empty input buffer flagged end-of-stream, then waits with no timeout for output
     * until a buffer carries the same flag. Buffers of size 0, which the final flagged one may be,
     * are released without being sent.
     */
    private void signalEndOfStream() {
        int inputIndex = encoder.dequeueInputBuffer(-1);
        encoder.queueInputBuffer(inputIndex, 0, 0, System.nanoTime(),
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, -1);
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputIndex >= 0) {
                if (sink != null && bufferInfo.size > 0) {
                    sendPacket(outputBuffers[outputIndex], bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * stop comes before release; the null check covers objects built with the path constructor,
     * whose encoder is never created.
     */
    public void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
        }
    }
}
