/*
 * Stores an integer reading unchanged and marks it pending when it differs or while the stored
 * value is -1.
 */
package com.fentarel.android.ob.control.state;

public class IntState {
    private int value;
    private boolean enabled;

    public IntState() {
        enabled = true;
        value = -1;
    }

    public int getValue() {
        return value;
    }

    public void update(int value) {
        if (enabled) {
            this.value = value;
        } else if (enabled = isChanged(value)){
            this.value = value;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
        enabled = true;
        value = -1;
    }

    private boolean isChanged(int value) {
        // isUnset tests the stored value, so while it holds -1 any update, even another -1, marks
        // it pending.
        return this.value != value || isUnset(this.value);
    }

    private boolean isUnset(int value) {return value == -1;}
}
