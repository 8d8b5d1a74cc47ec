package com.fentarel.mediaeditor.videoeditor.model;

/** A video filter entry: its label and the cover image rendered for it. */
public class VideoFilterModel {
    private String name;
    private String path;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
