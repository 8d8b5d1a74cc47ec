/*
 * Sends a 12-byte request and, on a reply with returnCode 0, reads seven little-endian floats, a
 * status short and a final count from fixed offsets into fields exposed by plain getters. The
 * reply's length byte at index 1 only decides how the count is read; every other field is read at
 * the same offset whatever that byte says.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TelemetryResponse extends FrameRequest {
 private float roll;
 private float pitch;
 private float yaw;
 private float thrust;
 private float accelX;
 private float accelY;
 private float accelZ;
 private short gpsStatus;
 private short sampleCount;

	@Override
	protected void prepare() {
		version = 0xC;
	}

	@Override
	protected void beforeSend() {
		payload = new byte[version];
		// The payload has 12 bytes, so the three single bytes at 9, 10 and 11 fill it to the end.
		payload[0] = (byte) 3;
		payload[1] = subType;
		payload[2] = priority;
		payload[4] = -1;
		payload[5] = 0;
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(9, (byte)1);
		buffer.put(10, (byte) 1);
		buffer.put(11, (byte) 2);
	}

	@Override
	protected void onSuccess() {
		protocolVersion = 0xFA3;
	}

    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
	protected void buildRequest() {
		destinationId = (byte) -38;
	}

	@Override
	protected void handleResponse() {
        if(returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int length = responseData[1] & 0xFF;
            // The seven floats occupy bytes 10–37, four apiece, with the status short at 38–39, so
            // the reply must hold at least 40 bytes or the reads throw IndexOutOfBoundsException.
            roll = buffer.getFloat(10);
            pitch = buffer.getFloat(14);
            yaw = buffer.getFloat(18);
            thrust = buffer.getFloat(22);
            accelX = buffer.getFloat(26);
            accelY = buffer.getFloat(30);
            accelZ = buffer.getFloat(34);
            gpsStatus = buffer.getShort(38);
            // the last field is a short or a single byte depending on the frame length
            if(length == 32) {
                // Reads bytes 40–41, so a length-32 reply needs at least 42 bytes in the array.
                sampleCount = buffer.getShort(40);
            } else if(length == 31) {
                // The byte is sign-extended, so 0xFF gives -1; lengths other than 31 and 32 leave
                // sampleCount at its previous value.
                sampleCount = buffer.get(40);
            }
        }
	}

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getThrust() {
        return thrust;
    }

    public float getAccelX() {
        return accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public short getGpsStatus() {
        return gpsStatus;
    }

    public short getSampleCount() {
        return sampleCount;
    }

    @Override
    public void onCancel() {
        label = String.format("%d+%d", 0xFA3, 0xFA2);
    }

}
