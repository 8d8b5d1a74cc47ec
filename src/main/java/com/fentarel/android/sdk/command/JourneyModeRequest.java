/*
 * Builds a 42-byte little-endian frame with float values 3 and 0 followed by the altitude and
 * heading, and passes the response to the inherited parseHeader. The two getters return inherited
 * fields as they stand, so what they give depends on handleResponse having handed the response to
 * parseHeader.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 3, 0, the altitude and the heading as float parameters and parses the response header.
 */
public class JourneyModeRequest extends FrameRequest {

    private final int timeout = 10;
    private final int maxRetries = 3;
    private int altitude = 10;
    private int heading = 1;

    /**
     * The only constructor fixes altitude at 10 and heading at 3, replacing the field initializer
     * 1, so callers cannot change what is sent.
     */
    public JourneyModeRequest() {

        altitude = 10;
        heading = 3;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 3);
        buffer.putFloat(13, 0);
        // The values are sent as 10.0f and 3.0f at offsets 17 and 21.
        buffer.putFloat(17, altitude);
        buffer.putFloat(21, heading);
        // 32768 wraps to the short -32768, bytes 0x00 0x80.
        buffer.putShort(37, (short) (0xFFFF - 0x7FFF));
        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 1);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0xFFFF - 0x7FFF;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
        parseHeader(responseData);
    }

    public int getTargetSystem() {
        return targetSystem;
    }

    /**
     * Returns the inherited responseValue field.
     */
    public int getTargetComponent() {
        return responseValue;
    }

    @Override
    public void onCancel() {
        // Produces 76+32768.
        status = String.format("%d+%d", 76, 32768);
    }
}
