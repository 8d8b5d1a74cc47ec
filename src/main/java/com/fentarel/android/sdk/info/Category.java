/*
 * Holds a category name and value plus its Tag entries; entries stays null until setEntries is
 * called.
 */
package com.fentarel.android.sdk.info;

import java.util.List;

public class Category {
    private String name = "";
    private String value = "";
    private List<Tag> entries;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEntries(List<Tag> entries) {
        this.entries = entries;
    }
}
