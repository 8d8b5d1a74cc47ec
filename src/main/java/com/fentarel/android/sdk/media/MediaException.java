package com.fentarel.android.sdk.media;

/**
 * A checked exception with no fields or messages of its own; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
public class MediaException extends Exception {
    private static final long serialVersionUID = 7234796519009099506L;
}
