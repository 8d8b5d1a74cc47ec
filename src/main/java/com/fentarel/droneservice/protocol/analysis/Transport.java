/*
 * Contract between the USB reader and the analyzer: setOutput starts it, the reader calls setInput
 * repeatedly, requests register per-id handlers, and sends frame payloads. EMPTY_KEY equals the
 * two bytes starting every SendTask header.
 */
package com.fentarel.droneservice.protocol.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {

    byte[] EMPTY_KEY = new byte[]{0x66, 0x66};

    void setInput(InputStream inputStream) throws IOException;

    void setOutput(OutputStream outputStream);

    void onFailure(Throwable error, boolean reconnect);

    void sendRequest(Request request);

    int request(int msgId, byte[] payload);

    int requestRange(int msgId, byte[] payload, int offset, int length);

    void sendPacket(int msgId, byte[] bytes);

    void cancel(int msgId);

    void write(byte[] data, int offset, int length, boolean isFlush);

    void close();

}
