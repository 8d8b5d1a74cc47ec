package com.fentarel.android.ob.entity;

/**
 * One visual-follow mode in the follow-me menu: its name, its icons (unselected and selected) and
 * the follow type sent to the tracker.
 */
public class TrackModeInfo {

    private String name;
    private int iconRes;
    private int selectedIconRes;
    private int visualFollowType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public void setSelectedIconRes(int selectedIconRes) {
        this.selectedIconRes = selectedIconRes;
    }

    public int getVisualFollowType() {
        return visualFollowType;
    }

    public void setVisualFollowType(int visualFollowType) {
        this.visualFollowType = visualFollowType;
    }
}
