/*
 * Keeps the bucket of an integer reading and marks it pending only when the bucket changes, so
 * readings moving within one band are not re-sent.
 */
package com.fentarel.android.ob.control.state;

public class BucketState {
    private int value;
    private boolean enabled;

    public BucketState() {
        value = -1;
        enabled = true;
    }

    public int getValue() {
        return value;
    }

    public void update(int pitchPos) {
        int bucket = toBucket(pitchPos);
        if (enabled) {
            value = bucket;
        } else if (enabled = isChanged(pitchPos)){
            value = bucket;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void reset() {
        enabled = true;
        value = -1;
    }

    private int toBucket(int pitch) {
        /*
         * < 0  -> -1
         * >= 0, < 5 -> 0
         * >= 5, < 10 -> 1
         * >= 10 -> 2
         */

        return pitch < 0 ? -1 : pitch < 5 ? 0 : pitch < 10 ? 1 : 2;
    }

    private boolean isChanged(int pitch) {
        return toBucket(pitch) != value || isUnset(value);
    }

    private boolean isUnset(int value) {return value == -1;}
}
