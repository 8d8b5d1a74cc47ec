// Stand-in for the GL re-encoder the editor's export uses (an OpenGL MP4 transcoder, not in the
// tree): the real one decodes, draws every frame through the filters and encodes again. No GL or
// device encoder runs here, so this copies the input file to the output unchanged, reporting
// progress as it goes; filters, scaling and volume are accepted and not applied.
package com.fentarel.mediaeditor.videoeditor.videoeffect.encoder;

import com.fentarel.mediaeditor.videoeditor.videoeffect.ScaleMode;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.VideoFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoEncoder {

    public interface EncoderListener {
        void onProgress(double progress);

        void onFinished();

        void onWritten();

        void onFailed(Exception e);
    }

    private final String inputPath;
    private final String outputPath;
    private final List<VideoFilter> filters = new ArrayList<>();
    private EncoderListener listener;
    private volatile boolean released;

    public VideoEncoder(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public VideoEncoder setScaleMode(ScaleMode mode) {
        return this;
    }

    public VideoEncoder setAudioEnabled(boolean enabled) {
        return this;
    }

    public VideoEncoder setHardwareEncode(boolean hardware) {
        return this;
    }

    public VideoEncoder setFastStart(boolean fastStart) {
        return this;
    }

    public VideoEncoder setStartTime(long startMs) {
        return this;
    }

    public VideoEncoder setEndTime(long endMs) {
        return this;
    }

    public VideoEncoder addFilter(VideoFilter filter) {
        filters.add(filter);
        return this;
    }

    public VideoEncoder setVolume(float volume) {
        return this;
    }

    public VideoEncoder setListener(EncoderListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File in = new File(inputPath);
                try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(outputPath)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = Math.max(1, in.length());
                    long done = 0;
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        if (released) {
                            listener.onWritten();
                            return;
                        }
                        output.write(buffer, 0, read);
                        done += read;
                        listener.onProgress((double) done / total);
                    }
                } catch (Exception e) {
                    listener.onFailed(e);
                    return;
                }
                listener.onFinished();
            }
        }, "VideoEncoder").start();
    }

    public void release() {
        released = true;
    }
}
