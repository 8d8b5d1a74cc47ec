/*
 * Holds a parsed verification-code response: an integer message, a status string, and nested data
 * carrying the code as a string.
 */
package com.fentarel.android.ob.bean;

public class CheckCodeBean {
	private CheckData data;

	private int message;

	private String status;

	public int getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public CheckData getData() {
		return data;
	}

	public class CheckData {
		String verCode;

		public String getVerCode() {
			return verCode;
		}
	}
}
