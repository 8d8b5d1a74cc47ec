/*
 * Immutable wrapper that carries a single int code fixed at construction.
 */
package com.fentarel.android.ob.util;

public class CodeHolder {
    private int code;

    public CodeHolder(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
