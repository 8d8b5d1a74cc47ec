package com.fentarel.mediaeditor.imageeditor.filter;

/**
 * Filter looks offered by the editors. ACV_* styles are tone curves read from assets/filter/.
 */
public enum FilterStyle {
    NORMAL, INVERT, ACV_HUAIJIU, GRAYSCALE, ACV_DANHUANG, RGB, BOX_BLUR, POSTERIZE,
    ACV_MORENJIAQIANG, GAMMA, HUE, COLOR_BALANCE
}
