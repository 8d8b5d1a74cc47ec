package com.fentarel.mediaeditor.videoeditor.model;

/** A picture parameter (contrast, brightness, saturation) and its current value. */
public class VideoParameterModel {
    private String name;
    private float value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public float getValue() { return value; }
    public void setValue(float value) { this.value = value; }
}
