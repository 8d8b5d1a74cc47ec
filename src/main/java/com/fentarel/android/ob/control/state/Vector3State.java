/*
 * Holds a three-component float reading with a pending flag. While not pending, an update is taken
 * only if some component moves by more than 0.057 or any new component is -1. It reports the
 * Euclidean length truncated to one decimal, either raw or through metersToFeet, plus the z
 * component.
 */
package com.fentarel.android.ob.control.state;

import com.fentarel.android.ob.util.UnitConverter;

public class Vector3State {
    private float x;
    private float y;
    private float z;
    private boolean enabled;

    public Vector3State() {
        enabled = true;
        x = -1.0f;
        y = -1.0f;
        z = -1.0f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void reset() {
        enabled = true;
        x = -1.0f;
        y = -1.0f;
        z = -1.0f;
    }

    public void update(float x, float y, float z){
        if (enabled) {
            this.x = x;
            this.y = y;
            this.z = z;
        } else if (enabled = isChanged(x, y, z)){
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public float getMagnitude() {
        // invalid
        if (x == -1.0f && y == -1.0f && z == -1.0f) {
            return -1.0f;
        }
        // Length of (x, y, z): for example (1, 2, 2) gives 3.0. Since the check above needs all
        // three at -1, a vector with only some components at -1 is still measured.
        return (int)(((float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)))
                * 10) / 10.0f;
    }

    public float getConvertedMagnitude() {
        // invalid
        if (x == -1.0f && y == -1.0f && z == -1.0f) {
            return -1.0f;
        }
        return (int)(UnitConverter.metersToFeet(
                (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2))) * 10) / 10.0f;
    }

    public float getZ() {
        return z;
    }

    public float getConvertedZ() {
        // invalid
        if (z == -1.0f) {
            return -1.0f;
        }
        // Only z is tested here, unlike the magnitude getters, which need all three at -1.
        return UnitConverter.metersToFeet(z);
    }

    private boolean isChanged(float x, float y, float z){
        // Each axis is compared on its own with a strict greater-than, so moves of up to 0.057 on
        // every axis are ignored.
        return (Math.abs(this.x - x) > 0.057 || Math.abs(this.y - y) > 0.057 || Math.abs(this.z - z) > 0.057) ||
                isUnset(x, y, z);
    }

    private boolean isUnset(float x, float y, float z) {
        return x == -1.0f || y == -1.0f || z == -1.0f;
    }
}
