/*
 * Stores an integer reading unchanged and marks it pending when a new reading differs from the
 * stored one.
 */
package com.fentarel.android.ob.control.state;

public class IndexState {
    private int value;
    private boolean enabled;

    public IndexState() {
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
        // isUnset tests the incoming value, so a -1 reading marks it pending even when -1 is
        // already stored.
        return this.value != value || isUnset(value);
    }

    private boolean isUnset(int value) {return value == -1;}
}
