package com.fentarel.android.sdk.media;

/**
 * Every instance returns the same key; only the value differs, "1" for ON and "0" for OFF.
 */
public final class FeatureSwitch implements FeatureOption {
    public static FeatureSwitch ON = new FeatureSwitch("1");
    public static FeatureSwitch OFF = new FeatureSwitch("0");

    private final String value;

    public FeatureSwitch(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getKey() {
        return "http-detect-range-support";
    }
}
