/*
 * Immutable wrapper that carries a single int value fixed at construction.
 */
package com.fentarel.android.ob.util;

public class ValueHolder {
    private int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
