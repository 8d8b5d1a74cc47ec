/*
 * Holds one parameter entry: its identifier, a numeric type, a float value, its index and a total
 * count. The constructor fixes all five, and each can later be replaced through its setter.
 */
package com.fentarel.android.ob.entity;

public class ParamInfo {


    private int mParamCount;
    private int mParamIndex;
    private String mParamID ;
    private int  mParamType;
    /**
     * The value is always held as a float, whatever mParamType holds.
     */
    private float  mParamValue;

    /**
     * Arguments arrive in the order count, index, id, type, value. No check keeps the index below
     * the count or the id non-null.
     */
    public ParamInfo(int mParamCount, int mParamIndex, String mParamID, int mParamType, float mParamValue) {
        this.mParamCount = mParamCount;
        this.mParamIndex = mParamIndex;
        this.mParamID = mParamID;
        this.mParamType = mParamType;
        this.mParamValue = mParamValue;
    }

    public String getParamID() {
        return mParamID;
    }

    public void setParamID(String mParamID) {
        this.mParamID = mParamID;
    }

    public int getParamCount() {
        return mParamCount;
    }

    public void setParamCount(int mParamCount) {
        this.mParamCount = mParamCount;
    }

    public float getParamValue() {
        return mParamValue;
    }

    public void setParamValue(float mParamValue) {
        this.mParamValue = mParamValue;
    }

    public int getParamIndex() {
        return mParamIndex;
    }

    public void setParamIndex(int mParamIndex) {
        this.mParamIndex = mParamIndex;
    }

    public int getParamType() {
        return mParamType;
    }

    public void setParamType(int mParamType) {
        this.mParamType = mParamType;
    }
}
