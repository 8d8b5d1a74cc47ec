/*
 * Holds a record's name, code and description; code starts as "-1" while the other two start
 * empty.
 */
package com.fentarel.android.sdk.info;

public class RecordInfo {
    private String name = "";
    private String code = "-1";
    private  String description = "";

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
