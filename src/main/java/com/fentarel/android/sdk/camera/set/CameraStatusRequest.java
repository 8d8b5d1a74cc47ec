/*
 * Sends a 42-byte request with the float 1.0 at byte 9 and the short 0x20F (527) at byte 37. It
 * then decodes six status fields from a zero-return-code reply at fixed little-endian offsets.
 * Only videoStatus is exposed; the rest are logged.
 */
package com.fentarel.android.sdk.camera.set;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraStatusRequest extends FrameRequest {
    private int timeBootMs;
    private float imageInterval;
    private int recordingTimeMs;
    private float availableCapacity;
    private int imageStatus;
    private int videoStatus;

    @Override
    protected void parseResponse() {
        // 0x20F is also the short written at byte 37 and the first number in onCancel's channel.
        retryCount = 0x20f;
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
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The int 1 widens to 1.0f and occupies bytes 9–12.
        bb.putFloat(9, 1);

        // 0x25 is offset 37. Little-endian order puts 0x0F at 37 and 0x02 at 38.
        bb.putShort(0x25, (short) 0x20f);
        int index = 39;

        bb.put(index, (byte) 1);
        index = 40;
        bb.put(index, (byte) 100);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x4c;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }


    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "camsdk0_e90", "MavGetCameraStatusRequest");
        Log.e("camsdk0_e90", "MavGetCameraStatusRequest resultCode : " + returnCode);
        if (returnCode == 0) {
            // A reply under 30 bytes resets only the two status bytes. The other four fields keep
            // their earlier values, and those are what the log shows.
            if(responseData.length < 30) {
                imageStatus = 0;
                videoStatus = 0;
            } else {
                ByteBuffer bb = ByteBuffer.wrap(responseData);
                bb.order(ByteOrder.LITTLE_ENDIAN);

                int index = 10;
                // ANDing with ~0 (all bits set) leaves the int unchanged, so readings above 2^31−1
                // appear negative.
                timeBootMs = bb.getInt(index) & ~0;
                index = 14;
                imageInterval = bb.getFloat(index);
                index = 18;
                recordingTimeMs = bb.getInt(index) & ~0;
                index = 22;
                availableCapacity = bb.getFloat(index);
                index = 26;
                // The 0xff mask gives 0–255 instead of a signed byte.
                imageStatus = bb.get(index) & 0xff;
                index = 27;
                videoStatus = bb.get(index) & 0xff;
            }
            Log.e("camsdk0_e90",
                    "mavlink_camera_capture_status ->  " +
                            ";status_time_boot_ms:" + timeBootMs +
                            " ;status_image_interval:" + imageInterval +
                            " ;status_recording_time_ms:" + recordingTimeMs +
                            " ;status_available_capacity:" + availableCapacity +
                            " ;status_image_status:" + imageStatus +
                            " ;status_video_status:" + videoStatus
            );
        }
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    @Override
    public void onCancel() {
        // Gives "527+262".
        channel = String.format("%d+%d", (short) 0x20f, (short) 0x106);
    }
}
