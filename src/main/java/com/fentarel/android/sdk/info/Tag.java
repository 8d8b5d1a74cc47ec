/*
 * Holds one key-value string pair, the entry type that Category lists.
 */
package com.fentarel.android.sdk.info;

public class Tag {
    private String key = "";
    private String value = "";

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
