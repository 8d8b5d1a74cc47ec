/*
 * Groups a title and a label with tag strings and Category items, all starting with non-null
 * defaults.
 */
package com.fentarel.android.sdk.info;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {
    private String title = "";
    private String label = "";
    private List<String> tags = new ArrayList<>();
    private List<Category> items = new ArrayList<>();

    /**
     * Appends each element to this object's own list, so later changes to the caller's list are
     * not reflected. A null argument throws NullPointerException in the loop.
     */
    public void addItems(List<Category> items) {
        for(Category c : items){
            this.items.add(c);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void addTags(List<String> tags) {
        for(String t: tags){
            this.tags.add(t);
        }
    }
}
