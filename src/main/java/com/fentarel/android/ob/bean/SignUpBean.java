/*
 * Maps a sign-up response: an integer message, a status string, and data holding a token and a
 * head-icon URL; absent keys stay null or zero.
 */
package com.fentarel.android.ob.bean;

public class SignUpBean {
	private UserData data;
	int message;

	public UserData getData() {
		return data;
	}


	public int getMessage() {
		return message;
	}

	String status;

	public String getStatus() {
		return status;
	}

	public class UserData {
		String token;
		String headIconUrl;


		public String getToken() {
			return token;
		}

		public String getHeadIconUrl() {
			return headIconUrl;
		}

	}


}
