package com.fentarel.mediaeditor.videoeditor.videoeffect.filter;

import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;

/** Brightness adjustment; 0.0 leaves the picture unchanged. */
public class BrightnessFilter extends VideoFilter {
    private float brightness;

    public BrightnessFilter() {
        this(0.0f);
    }

    public BrightnessFilter(float brightness) {
        super(FilterType.NONE);
        this.brightness = brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getBrightness() {
        return brightness;
    }
}
