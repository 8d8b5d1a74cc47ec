/*
 * Runs one FrameExtractor pass off the calling thread. The constructor captures all arguments and
 * builds the extractor, run performs the whole extraction, and cancel sets the extractor's flag so
 * the loop stops before its next frame. Each saved frame reaches the given Handler as a message.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.os.Handler;

public class FrameExtractThread extends Thread {
    private FrameExtractor extractor;
    private String sourcePath, outputDir;
    private long startTime, endTime;
    private int frameCount;

    public FrameExtractThread(int width, int height, Handler handler, String sourcePath, String outputDir, long startTime, long endTime, int frameCount) {
        this.sourcePath = sourcePath;
        this.outputDir = outputDir;
        this.startTime = startTime;
        this.endTime = endTime;
        this.frameCount = frameCount;
        this.extractor = new FrameExtractor(width, height, handler);
    }

    @Override
    public void run() {
        super.run();
        extractor.extractFrames(sourcePath, outputDir, startTime, endTime, frameCount);
    }

    public void cancel() {
        if(extractor != null) {
            extractor.cancel();
        }
    }

    public int getFrameCount() {
        return frameCount;
    }
}
