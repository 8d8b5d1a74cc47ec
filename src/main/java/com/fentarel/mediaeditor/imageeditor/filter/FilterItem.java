package com.fentarel.mediaeditor.imageeditor.filter;

import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory.FilterStyle;

public class FilterItem {
    private final String name;
    private final FilterStyle filterType;

    public FilterItem(String name, FilterStyle filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public FilterStyle getFilterType() {
        return filterType;
    }
}
