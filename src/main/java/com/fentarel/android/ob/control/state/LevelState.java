/*
 * Maps an integer position to level 1 or 2 and marks it pending only when the level flips.
 */
package com.fentarel.android.ob.control.state;

public class LevelState {
    private int value;
    private boolean enabled;

    public LevelState() {
        enabled = true;
        value = -1;
    }

    public int getValue() {
        return value;
    }

    public void update(int pitchPos) {
        int signal = toLevel(pitchPos);
        if (enabled) {
            value = signal;
        } else if (enabled = isChanged(signal)){
            value = signal;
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

    private int toLevel(int pitch) {
        /*
         * > 24 -> level 1
         * <= 24 -> level 2
         */
        return pitch > 24 ? 1 : 2;
    }

    private boolean isUnset(int value) {return value == -1;}

    private boolean isChanged(int value) {return this.value != value || isUnset(this.value);}
}
