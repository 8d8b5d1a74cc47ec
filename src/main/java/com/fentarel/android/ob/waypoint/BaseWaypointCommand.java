/*
 * Serializes a waypoint-mode frame. Subclasses choose exit mode, mode and option, while speed, yaw
 * and flag live in static fields, so each construction overwrites the values every instance writes
 * at send time. prepare sets version to 42, and beforeSend then uses it as the payload length, so
 * beforeSend depends on prepare having run first. The other overrides only assign constants to
 * frame fields.
 */
package com.fentarel.android.ob.waypoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.fentarel.android.sdk.net.FrameRequest;

class BaseWaypointCommand extends FrameRequest {
    protected static float speed;
    protected static int yawValue;
    protected static boolean flag;
    boolean exitMode;
    private int mode;
    private int option;

    BaseWaypointCommand(boolean exitMode, int mode, float speed, int option, int yawValue,boolean flag) {
        this.exitMode = exitMode;
        this.mode = mode;
        BaseWaypointCommand.speed = speed;
        this.option = option;
        BaseWaypointCommand.yawValue = yawValue;
        BaseWaypointCommand.flag = flag;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Bytes 3, 6 to 8 and 41 are never written and stay zero.
        payload = new byte[version];
        payload[0] = 33;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer data = ByteBuffer.wrap(payload);
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Floats are little-endian, four bytes apart from offset 9 to 33. Offset 9 holds 0 for
        // exit and 5 otherwise, and the integer mode, option and yaw are sent as floats, so mode 2
        // becomes 2.0f.
        data.putFloat(9, exitMode ? 0f : 5f);
        data.putFloat(13, mode);
        data.putFloat(17, 0);
        data.putFloat(21, speed);
        data.putFloat(25, option);
        data.putFloat(29, flag ? 1f : 0f);
        data.putFloat(33, yawValue);
        // The fixed tail is a short at 37 followed by single bytes at 39 and 40.
        data.putShort(37, (short) -32768);
        data.put(39, (byte) 1);
        data.put(40, (byte) 1);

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
        retryCount = 32768;
    }


    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // Produces the channel text "76+32768".
        channel = String.format("%d+%d", 76, 32768);
    }

    @Override
    protected void handleResponse() {
    }

}
