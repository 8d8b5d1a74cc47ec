package com.fentarel.mediaeditor.videoeditor.model;

import com.fentarel.mediaeditor.videoeditor.adapter.VideoFrameAdapter;

/**
 * One clip of the edit: its file, the kept range in ms, playback speed, the transition into it
 * and the state of its row in the clip list.
 */
public class VideoItemModel {
    private String path;
    private int index;
    private long startTime;
    private long endTime;
    private long duration;
    private float speedMultiple = 1.0f;
    private int thumbCount;
    private int transition;
    private boolean extractFrame;
    private boolean unfold;
    private VideoFrameAdapter videoFrameAdapter;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public float getSpeedMultiple() { return speedMultiple; }
    public void setSpeedMultiple(float speedMultiple) { this.speedMultiple = speedMultiple; }
    public int getThumbCount() { return thumbCount; }
    public void setThumbCount(int thumbCount) { this.thumbCount = thumbCount; }
    public int getTransition() { return transition; }
    public void setTransition(int transition) { this.transition = transition; }
    public boolean isExtractFrame() { return extractFrame; }
    public void setExtractFrame(boolean extractFrame) { this.extractFrame = extractFrame; }
    public boolean isUnfold() { return unfold; }
    public void setUnfold(boolean unfold) { this.unfold = unfold; }
    public VideoFrameAdapter getVideoFrameAdapter() { return videoFrameAdapter; }
    public void setVideoFrameAdapter(VideoFrameAdapter videoFrameAdapter) { this.videoFrameAdapter = videoFrameAdapter; }
}
