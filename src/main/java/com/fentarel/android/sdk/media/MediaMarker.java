package com.fentarel.android.sdk.media;

/**
 * Declares no methods; it serves only as a type marker.
 */
public interface MediaMarker {
}
