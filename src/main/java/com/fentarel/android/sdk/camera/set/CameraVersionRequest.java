/*
 * Sends a 42-byte request with the short 0x209 (521) at byte 37. On a zero return code, it decodes
 * the reply into a model name and a firmware version. These are joined as information, in the form
 * "model_major.minor.internal_letter". Both strings stay null until a successful reply.
 */
package com.fentarel.android.sdk.camera.set;

import android.os.Message;
import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.ByteUtils;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraVersionRequest extends FrameRequest {
    private String information;
    private String modelName;

    @Override
    protected void parseResponse() {
        // Matches the short written at byte 37 and the first number in onCancel's channel.
        retryCount = 0x209;
    }

    @Override
    protected void prepare() {
        version = 0x2a;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];

        payload[0] = (byte) 0x21;

        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int index = 0x25;
        bb.putShort(index, (short) 0x209);
        index = 39;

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
        HexLogger.logHexCopy(responseData, "camsdk0_e90", "MavGetCameraVersionRequest");
        if (returnCode == 0) {
            int index = 0;
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            index = 10;
            // The fields at 10–39 are read in little-endian order. Only the firmware word at 14
            // feeds the result.
            int status_time_boot_ms = bb.getInt(index);
            index = 14;
            int status_firmware_version = bb.getInt(index) & ~0;
            index = 18;
            float status_focal_length = bb.getFloat(index);
            index = 22;
            float status_sensor_size_h = bb.getFloat(index);
            index = 26;
            float status_sensor_size_v = bb.getFloat(index);
            index = 30;
            int status_flags = bb.getInt(index);
            index = 34;
            short status_resolution_h = bb.getShort(index);
            index = 36;
            short status_resolution_v = bb.getShort(index);
            index = 38;
            short status_framerate = bb.getShort(index);

            index = 40;
            byte[] v_type = new byte[32];
            // The copy of bytes 40–71 requires a reply of at least 72 bytes, or it throws.
            System.arraycopy(responseData, index, v_type, 0, v_type.length);

            int modelIndex = 72;
            int length;
            // A reply longer than 104 bytes gives a 32-byte model at 72–103. Otherwise the model
            // is whatever follows 72; for example, a 90-byte reply gives 18 bytes.
            if (responseData.length > 104) {
                length = 32;
            } else {
                length = responseData.length - modelIndex;
            }
            byte[] model = new byte[length];
            System.arraycopy(responseData, modelIndex, model, 0, model.length);

            if(responseData.length > 105) {
                index = 72+32;
                // Byte 104 is read only when the reply is longer than 105 bytes.
                byte isPrivate = bb.get(index);
            }

            //Version
            int mainver = status_firmware_version & 0xff;
            int submainver = (status_firmware_version >> 8) & 0xff;
            int internalver = (status_firmware_version >> 16) & 0xff;
            char chartype = (char)(status_firmware_version>>24);

            // Each number keeps its whole byte. For example, 0x41020301 becomes
            // "1.3.2_A", while a byte of 0x12 yields 18.
            String ver = mainver +  "." + submainver + "." + internalver + "_" + chartype;

            modelName = ByteUtils.bytesToNullTerminatedString(model);
            // For example, model "CAM1" and word 0x41020301 give "CAM1_1.3.2_A".
            information = modelName + "_" + ver;

            Log.e("camsdk0_e90", "mavlink_camera_information -> " + information);
        }
    }

    public String getInformation() {
        return information;
    }

    public String getModelName() {
        return modelName;
    }

    public Message getMessage() {
        return replyMessage;
    }

    @Override
    public void onCancel() {
        // Gives "521+259".
        channel = String.format("%d+%d", (short) 0x209, (short) 0x103);
    }
}
