package com.fentarel.mediaeditor.videoeditor.model;

/** A thumbnail extracted from a clip: its image file and its time in the clip. */
public class VideoFrameModel {
    private String path;
    private long time;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
