package com.fentarel.mediaeditor.videoeditor.videoeffect.factory;

import com.fentarel.fentarel.mediaeditor.R;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.VideoFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.manager.FilterManager;

public class VideoFilterFactory {

    private static final int[] NAMES = {
            R.string.video_filter_none, R.string.video_filter_invert, R.string.video_filter_sepia,
            R.string.video_filter_blackandwhite, R.string.video_filter_temperature, R.string.video_filter_overlay,
            R.string.video_filter_barrelblur, R.string.video_filter_posterize, R.string.video_filter_contrast,
            R.string.video_filter_gamma, R.string.video_filter_hue, R.string.video_filter_crossprocess
    };

    public static int getNameRes(FilterType type) {
        return NAMES[type.ordinal()];
    }

    /** The filter for the look FilterManager holds. */
    public static VideoFilter getCurrentFilter() {
        return new VideoFilter(FilterManager.getInstance().getFilterType());
    }
}
