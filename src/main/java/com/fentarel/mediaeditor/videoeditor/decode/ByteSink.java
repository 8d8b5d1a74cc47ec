/*
 * Receives each encoded AAC packet, header included, as its own array.
 */
package com.fentarel.mediaeditor.videoeditor.decode;

interface ByteSink {
    void onEncoded(byte[] data);
}
