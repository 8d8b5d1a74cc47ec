package com.fentarel.android.sdk.media;

/**
 * One named option, given as a string key and a string value.
 */
public interface FeatureOption {
    String getKey();
    String getValue();
}
