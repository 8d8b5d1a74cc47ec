package com.fentarel.droneservice.model;

/**
 * A one-byte setting read from the remote controller (ByteQueryCommand).
 */
public class Setting {
    private byte value;

    public byte getValue() { return value; }
    public void setValue(byte value) { this.value = value; }
}
