package com.fentarel.mediaeditor.videoeditor.videoeffect.factory;

/** The looks the video filter strip offers, in its order. */
public enum FilterType {
    NONE, INVERT, SEPIA, BLACKANDWHITE, TEMPERATURE, OVERLAY, BARRELBLUR, POSTERIZE, CONTRAST, GAMMA, HUE, CROSSPROCESS
}
