package com.fentarel.mediaeditor.videoeditor.videoeffect.filter;

import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;

/** A video effect: a look (FilterType) or one of the picture adjustments below. */
public class VideoFilter {
    private final FilterType type;

    public VideoFilter(FilterType type) {
        this.type = type;
    }

    public FilterType getType() {
        return type;
    }
}
