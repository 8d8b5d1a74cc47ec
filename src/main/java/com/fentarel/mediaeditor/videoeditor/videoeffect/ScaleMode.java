package com.fentarel.mediaeditor.videoeditor.videoeffect;

/** How a frame is fitted into the output size. */
public enum ScaleMode {
    PRESERVE_ASPECT_FIT, PRESERVE_ASPECT_CROP, FILL
}
