/*
 * Loads the sdkgetCrc native library on class initialization and declares its three native
 * methods.
 */
package com.fentarel.android.sdk.util;

public class CRC {

	static {
		// 加载动态库
		System.loadLibrary("sdkgetCrc");
	}

	public native short getCrc16(byte[] buff);

	public native byte getCrc8(byte[] strbuf);

	public native int checkCrc16(byte[] bytes, int type);

}
