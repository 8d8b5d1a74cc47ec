package com.fentarel.mediaeditor.videoeditor.videoeffect.factory;

import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.VideoFilter;

public class FilterFactory {
    /** The export's look filter: the one chosen in the editor. */
    public static VideoFilter createDefault() {
        return VideoFilterFactory.getCurrentFilter();
    }
}
