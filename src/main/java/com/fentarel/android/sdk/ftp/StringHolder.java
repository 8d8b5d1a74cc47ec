/*
 * Holds one mutable string reference, which is null until setText is called; setText also accepts
 * null.
 */
package com.fentarel.android.sdk.ftp;

/**
 * Mutable string wrapper
 */
public class StringHolder {

    private String text = null;

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
