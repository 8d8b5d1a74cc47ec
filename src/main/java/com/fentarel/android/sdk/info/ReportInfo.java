/*
 * Describes a report through several descriptive strings with non-null defaults, a keyword list
 * and a list of GroupInfo sections.
 */
package com.fentarel.android.sdk.info;

import java.util.ArrayList;
import java.util.List;

public class ReportInfo {
    private String author = "";
    private String version = "";
    private String summary = "";
    private String category = "";
    private String region = "";
    private String language = "";
    private String platform = "";
    private String vendor = "";
    private String model = "";
    private List<String> keywords = new ArrayList<>();
    private List<GroupInfo> sections = new ArrayList<>();

    public void setModel(String model) {
        this.model = model;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<GroupInfo> getSections() {
        return sections;
    }

    /**
     * Stores the caller's list itself, replacing the default, so changes through either reference
     * are shared. Passing null makes getSections return null.
     */
    public void setSections(List<GroupInfo> sections) {
        this.sections = sections;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Also keeps the given list reference rather than a copy.
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
