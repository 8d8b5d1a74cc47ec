package com.fentarel.mediaeditor.videoeditor.videoeffect.filter;

import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;

/** Contrast adjustment; 1.0 leaves the picture unchanged. */
public class ContrastFilter extends VideoFilter {
    private float contrast;

    public ContrastFilter() {
        this(1.0f);
    }

    public ContrastFilter(float contrast) {
        super(FilterType.CONTRAST);
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getContrast() {
        return contrast;
    }
}
