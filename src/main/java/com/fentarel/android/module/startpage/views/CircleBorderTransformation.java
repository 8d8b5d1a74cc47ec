package com.fentarel.android.module.startpage.views;

/**
 * A circle crop with a border of the given width (px) and colour, as the profile screen names it.
 */
public class CircleBorderTransformation extends CircleCrop {

    public CircleBorderTransformation(float borderWidth, int borderColor) {
        super(borderWidth, borderColor);
    }
}
