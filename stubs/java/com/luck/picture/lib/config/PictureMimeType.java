// Stand-in for PictureSelector v2 (com.luck.picture.lib, not served): media kinds.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }
}
