/*
 * Base for one POST call to the server. HttpSender first calls buildParams to fill params (or
 * file), posts to getUrl, and stores the raw body in response. It then calls parseResponse, which
 * sets resultCode from that body.
 */
package com.fentarel.android.ob.http;

import java.io.File;

import org.json.JSONException;

public abstract class HttpRequest {
	public static String iconUrl = "http://203.0.113.10:90/icon/";
	public static String iconThumbUrl = "http://203.0.113.10:90/icon_thum/";

	/**
	 *http url
	 */
	protected static String uploadFlightDetailUrl = "http://203.0.113.20:8080/app/uploadFlightDetail?token=";
	protected String params = "";
	protected File file = null;
	/**
	 * Stays -1 until parseResponse sets it or HttpSender writes 4444, so a non-200 reply leaves it
	 * at its prior value.
	 */
	protected int resultCode = -1;
	protected String response;
	public boolean callbackEnabled = true;
	protected int requestType = 4; // 2: binary file body, anything else: JSON body
	
	public String getParams() {
		return params;
	}

	public File getFile() {
		return file;
	}

	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode){
		this.resultCode = resultCode;
	}
	
	public boolean isCallbackEnabled() {
		return callbackEnabled;
	}

	public abstract void buildParams() throws JSONException;
	public abstract String getUrl();
	public abstract void parseResponse() throws JSONException;
}
