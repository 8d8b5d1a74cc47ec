package com.fentarel.mediaeditor.videoeditor.videoeffect.filter;

import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;

/** Saturation adjustment; 1.0 leaves the picture unchanged. */
public class SaturationFilter extends VideoFilter {
    private float saturation;

    public SaturationFilter() {
        this(1.0f);
    }

    public SaturationFilter(float saturation) {
        super(FilterType.NONE);
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }
}
