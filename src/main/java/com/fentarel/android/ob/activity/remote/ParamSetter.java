package com.fentarel.android.ob.activity.remote;

/**
 * Each setter takes a type that selects the parameter; the getters take no type.
 */
public interface ParamSetter {

    void setState(int state);

    void setFloatParam(int type, float value);

    void setIntParam(int type);

    void setRangeMax(int type, float max);

    void setStep(int type, float stepSize);

    int getIntValue();

    float getMin();

    float getMax();

    float getDefault();
}
