package com.fentarel.rcdronesercive;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.ResponseTask;

/**
 * 一个占位器，当遇到不认识的帧时，返回该对象。
 */
public class RawFrame extends ResponseTask {
    public byte[] payload;
    public int type, offset, value;

    public RawFrame(int type, byte[] payload, int offset, int length) {
        this.type = type;
        this.payload = payload;
        this.offset = offset;
        // Holds the frame length until parseValue overwrites it.
        this.value = length;
    }

    @Override
    public int getId() {
        return type;
    }

    public void parseValue() {
        // Short at offset + 2; offset then skips four bytes.
        value = ByteUtils.readShort(payload, offset + 2, false);
        offset += 4;
    }
}
