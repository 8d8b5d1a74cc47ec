/*
 * Plain pair of a display label and an integer value.
 */
package com.fentarel.android.ob.camera.camera;

public class CameraSettingItem {
    public String label;
    public int value;

    public CameraSettingItem(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
