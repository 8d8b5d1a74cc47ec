/*
 * Mutable holder of three int ids for one advanced item: a feature id plus a title id and a
 * drawable id. The constructor sets all three and setters can replace them.
 */
package com.fentarel.android.ob.entity;

public class AdvancedItemInfo {

    /**
     * Stored as given; nothing here checks range or uniqueness.
     */
    private int featureId;
    private int advancedItemTitleId;
    private int advancedItemDrawableId;

    public AdvancedItemInfo(int featureId, int advancedItemTitleId, int advancedItemDrawableId) {
        this.featureId = featureId;
        this.advancedItemTitleId = advancedItemTitleId;
        this.advancedItemDrawableId = advancedItemDrawableId;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public int getAdvancedItemTitleId() {
        return advancedItemTitleId;
    }

    public void setAdvancedItemTitleId(int advancedItemTitleId) {
        this.advancedItemTitleId = advancedItemTitleId;
    }

    public int getAdvancedItemDrawableId() {
        return advancedItemDrawableId;
    }

    public void setAdvancedItemDrawableId(int advancedItemDrawableId) {
        this.advancedItemDrawableId = advancedItemDrawableId;
    }
}
