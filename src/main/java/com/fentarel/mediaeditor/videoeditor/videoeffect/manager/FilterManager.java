package com.fentarel.mediaeditor.videoeditor.videoeffect.manager;

import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;

/** Holds the look chosen in the video editor; preview and export read it. */
public class FilterManager {
    private static final FilterManager instance = new FilterManager();
    private FilterType filterType = FilterType.NONE;

    public static FilterManager getInstance() {
        return instance;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public FilterType getFilterType() {
        return filterType;
    }
}
