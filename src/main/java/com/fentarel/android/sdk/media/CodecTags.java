package com.fentarel.android.sdk.media;

/**
 * Each value is the little-endian int of its four-character code, with the first character in the
 * lowest byte.
 */
public class CodecTags
{
    // FourCC 'YV12'
    public static int tagFirst = 842094169;
    // FourCC 'RV16'
    public static int tagSecond = 909203026;
    // FourCC 'RV32'
    public static int tagThird = 842225234;
    // FourCC 'RV24'
    public static int tagFourth = 875714130;
}
