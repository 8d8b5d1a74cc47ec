package com.fentarel.android.sdk.media;

/**
 * Receives one URL string per call.
 */
public interface UrlListener {
    void onUrl(String url);
}
