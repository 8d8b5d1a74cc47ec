/*
 * Holds a byte array with an offset and length marking a range; the size constructor leaves both
 * at zero.
 */
package com.fentarel.droneservice.protocol.analysis;

public class ByteSlice {
  public byte[] data;
  public int offset;
  public int length;

  public ByteSlice(int size) {
    this.data = new byte[size];
  }

  public ByteSlice(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }
}
