/*
 * Holds one float reading with a pending flag and ignores drifts under 0.1 while not pending,
 * unless the stored value is the -1 sentinel. It reads out the value truncated to one decimal,
 * either raw or through metersToFeet.
 */
package com.fentarel.android.ob.control.state;

import com.fentarel.android.ob.util.UnitConverter;

public class FloatState {
    private float value;
    private boolean enabled;

    public FloatState() {
        enabled = true;
        value = -1.0f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void reset() {
        enabled = true;
        value = -1.0f;
    }

    public void update(float value) {
        // While pending, every update overwrites the value, so only the latest reading is kept.
        if (enabled) {
            this.value = value;
        } else if (enabled = isChanged(value)){
            this.value = value;
        }
    }

    public float getValue() {
        // Truncates toward zero, so 10.19 gives 10.1, and the -1 sentinel survives as -1.0.
        return (int)(value * 10) / 10.0f;
    }

    public float getConvertedValue() {
        // The sentinel check keeps -1 from being converted.
        return isUnset(value) ? -1.0f : (int) (UnitConverter.metersToFeet(value) * 10) / 10.0f;
    }

    private boolean isChanged(float value) {
        return Math.abs(this.value - value) >= 0.1f || isUnset(this.value);
    }

    private boolean isUnset(float value) {return value == -1.0f;}
}
