/*
 * Mutable holder pairing a tip string with an int image resource id; the constructor sets both and
 * the setters replace either.
 */
package com.fentarel.android.ob.entity;

public class AdGuideInfo {
    private String mGuidTipsStr;
    private int mGuidTipsImgResid;

    public AdGuideInfo(String guidTipsStr, int resID) {
        mGuidTipsStr = guidTipsStr;
        mGuidTipsImgResid = resID;
    }

    public String getmGuidTipsStr() {
        return mGuidTipsStr;
    }

    public void setmGuidTipsStr(String mGuidTipsStr) {
        this.mGuidTipsStr = mGuidTipsStr;
    }

    public int getmGuidTipsImgResid() {
        return mGuidTipsImgResid;
    }

    public void setmGuidTipsImgResid(int mGuidTipsImgResid) {
        this.mGuidTipsImgResid = mGuidTipsImgResid;
    }
}
