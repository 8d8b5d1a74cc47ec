/*
 * Mutable box around one int, so callers can share and update a value.
 */
package com.fentarel.android.ob.util;

public class IntHolder {
    public int value;

    public IntHolder(int val) {
        this.value = val;
    }
}
