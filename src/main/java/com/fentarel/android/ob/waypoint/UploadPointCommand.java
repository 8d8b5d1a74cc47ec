/*
 * Serializes one waypoint or point of interest into a 64-byte little-endian frame and reads a
 * result index and flag back from the response. The constructor narrows the index and counts to
 * short and the coordinates to float before storing them. prepare sets version to 64, which
 * beforeSend uses as the payload length, so prepare must run first. The four extra float slots
 * stay NaN because no code assigns them.
 */
package com.fentarel.android.ob.waypoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.fentarel.android.sdk.net.FrameRequest;

class UploadPointCommand extends FrameRequest {
    private short pointType;
    private short waypointIndex;
    private short totalCount;
    private float latitude;
    private float longitude;
    private float height;
    /**
     * The default of 3 is always replaced by the constructor's action argument.
     */
    private float action = 3f;
    private float extraFloat1 = Float.NaN;
    private float extraFloat2 = Float.NaN;
    private float extraFloat3 = Float.NaN;
    private float extraFloat4 = Float.NaN;
    private int resultIndex;
    private int resultFlag;

    UploadPointCommand(int pointType, int waypointIndex, int totalCount, double latitude, double longitude, float height, int action) {
        this.pointType = (short) pointType;
        this.waypointIndex = (short) waypointIndex;
        this.totalCount = (short) totalCount;
        this.latitude = (float) latitude;
        this.longitude = (float) longitude;
        this.height = height;
        this.action = action;
    }

    @Override
    protected void prepare() {
        version = 64;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 55;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer data = ByteBuffer.wrap(payload);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putFloat(9, latitude);
        data.putFloat(13, longitude);
        data.putFloat(17, height);
        data.putFloat(21, extraFloat1);
        data.putFloat(25, extraFloat2);
        data.putFloat(29, extraFloat3);
        data.putFloat(33, action);
        data.putFloat(37, extraFloat4);
        data.putFloat(41, 0);
        data.putFloat(45, 0);
        data.putFloat(49, 0);
        data.putFloat(53, 0);
        // The three shorts follow the float block: index at 57, total count at 59 and point type
        // at 61, with byte 63 fixed at 3.
        data.putShort(57, waypointIndex);
        data.putShort(59, totalCount);
        data.putShort(61, pointType);
        data.put(63, (byte) 3);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 4011;
    }

    @Override
    protected void buildRequest() {
        destinationId = 110;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
        byte[] data = new byte[16];
        // Copies at most 16 bytes starting at response offset 10, also bounded by the length byte
        // at responseData[1] and by the bytes actually present. For example, a length byte of 8
        // copies 8 bytes, so byte 15 stays zero and resultFlag is 0.
        int length = Math.min(responseData[1], Math.min(data.length, responseData.length - 10));
        if (length > 0) {
            System.arraycopy(responseData, 10, data, 0, length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        resultIndex = buffer.getInt(0);
        resultFlag = buffer.get(15);
    }

    @Override
    public void onCancel() {
        // The channel text includes the waypoint index, so each point gets its own channel.
        channel = "4011+4020+" + (int) waypointIndex;
    }
}
