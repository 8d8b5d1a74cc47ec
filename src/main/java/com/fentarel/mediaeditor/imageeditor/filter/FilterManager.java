package com.fentarel.mediaeditor.imageeditor.filter;

import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory.FilterStyle;

import android.content.Context;

import com.fentarel.fentarel.mediaeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The image editor's filter list, in the order the filter strip shows it. Item 0 is the plain
 * image.
 */
public class FilterManager {

    private static final FilterManager instance = new FilterManager();

    private static final FilterStyle[] STYLES = FilterStyle.values();
    private static final int[] NAMES = {
            R.string.meditor_filter_normal, R.string.meditor_filter_invert, R.string.meditor_filter_huaijiu,
            R.string.meditor_filter_grayscale, R.string.meditor_filter_danhuang, R.string.meditor_filter_rgb,
            R.string.meditor_filter_box_blur, R.string.meditor_filter_posterize, R.string.meditor_filter_morenjiaqiang,
            R.string.meditor_filter_gamma, R.string.meditor_filter_hue, R.string.meditor_filter_color_balance
    };

    public static FilterManager getInstance() {
        return instance;
    }

    public List<FilterItem> getFilterItems(Context context) {
        List<FilterItem> items = new ArrayList<>();
        for (int i = 0; i < STYLES.length; i++) {
            items.add(new FilterItem(context.getString(NAMES[i]), STYLES[i]));
        }
        return items;
    }
}
