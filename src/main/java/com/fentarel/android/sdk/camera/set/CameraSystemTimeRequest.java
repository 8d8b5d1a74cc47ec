/*
 * Sends a 156-byte request that names "CAM_SYSTEMTIME" and carries the current local time as a
 * little-endian long. On a zero return code, it parses the reply's id, value, type and result
 * fields only to log them.
 */
package com.fentarel.android.sdk.camera.set;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class CameraSystemTimeRequest extends FrameRequest {
    @Override
    protected void parseResponse() {
    }

    @Override
    protected void prepare() {
        this.version = 156;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];

        payload[0] = (byte) 0x93;

        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int index = 9;
        bb.put(index, (byte) 1);
        index += 1;
        bb.put(index, (byte) 100);
        index += 1;
        String channel = "CAM_SYSTEMTIME";
        byte[] data = channel.getBytes();
        // The 14-byte name fills offsets 11–24.
        System.arraycopy(data, 0, payload, index, data.length);
        // local time in microseconds
        long now = Calendar.getInstance().getTimeInMillis();
        // getOffset(now) includes daylight saving at that instant. For example, now = 1,000,000 ms
        // with an offset of 28,800,000 ms gives 29,800,000 ms, which becomes 29,800,000,000 µs.
        long time = (now + TimeZone.getDefault().getOffset(now)) * 1000L;
        // The 8 bytes land at 27–34 inside the value field.
        bb.putLong(27, time);
        payload[155] = 0x07;
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x143;
    }

    @Override
    protected void onFailure() {
        // Unlike the other requests here, failure sets enabled to false.
        enabled = false;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x4e;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "camsdk0_e90", "MavSetISOMoreCameraParams");
        if (returnCode == 0) {
            int index = 0;
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            index = 10;
            byte[] ack_param_id = new byte[16];
            System.arraycopy(responseData, index, ack_param_id, 0, ack_param_id.length);
            index = 26;
            byte[] ack_param_value = new byte[128];
            System.arraycopy(responseData, index, ack_param_value, 0, ack_param_value.length);
            // Only the first value byte is logged, as 0–255.
            int value = ack_param_value[0] & 0xff;
            index = 154;
            int ack_param_type = bb.get(index) & 0xff;
            // Replies under 158 bytes log a result of 0. Anything shorter than 155 bytes throws
            // earlier, at the copy or at get(154).
            if(responseData.length < 158) {
                ackResult = 0;
            } else {
                index = 155;
                ackResult = bb.get(index) & 0xff;
            }
            Log.e("camsdk0_e90",
                    "mavlink_param_set_ack ->  " +
                            ";ack_param_id:" + new String(ack_param_id) +
                            " ;ack_param_value:" + value +
                            " ;ack_param_type:" + ack_param_type +
                            " ;ack_param_result:" + ackResult
            );
        }
    }

    /**
     * The result is only logged; there is no getter.
     */
    private int ackResult;

    @Override
    public void onCancel() {
        // Gives "323+CAM_SYSTEMTIME".
        channel = String.format("%d+%s", 323, "CAM_SYSTEMTIME");
    }
}
