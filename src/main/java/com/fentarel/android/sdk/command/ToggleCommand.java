/*
 * Builds a 42-byte little-endian frame with type byte 0x21 whose float at offset 9 is 1.0 or 0.0,
 * depending on the constructor argument. A fixed 16-bit value 0x800B goes at offset 37. Other
 * hooks assign fixed values to inherited fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ToggleCommand extends FrameRequest {

    private boolean turnOn;

    /**
     * The argument is kept as turnOn, which is separate from the enabled field set in onFailure.
     */
    public ToggleCommand(boolean enabled) {
        turnOn = enabled;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Sized from version, which prepare sets to 42. Bytes 13 to 36 and 41 stay zero.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        // Only bytes 9 to 12 differ between the two cases: 1.0f is 00 00 80 3F little-endian, and
        // 0.0f is four zero bytes.
        if (turnOn){
            wrapper.putFloat(9, 1.f);
        }else {
            wrapper.putFloat(9, 0.f);
        }
        // As a short this is -32757, stored as 0x0B at 37 and 0x80 at 38.
        wrapper.putShort(37, (short) 0x800B);
        wrapper.put(39, (byte) 0x01);
        wrapper.put(40, (byte) 0x01);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }

    @Override
    protected void parseResponse() {
        // Held as the int 32779, the unsigned reading of the same 16 bits.
        retryCount = 0x800B;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {

    }

    @Override
    public void onCancel() {
        // Gives "76+32779".
        channel = String.format("%d+%d", 76, 0x800B);
    }
}
