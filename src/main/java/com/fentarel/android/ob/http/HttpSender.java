/*
 * Runs each HTTP POST on its own thread and reports the outcome through an Android Message. send
 * wraps the request in a RequestRunnable and starts a RequestThread. The runnable builds the body,
 * posts it with OkHttp and lets the request parse a 200 reply. It then puts the HTTP status or a
 * local error code under "httpCode" in the message's data and sends it to its handler.
 */
package com.fentarel.android.ob.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.fentarel.android.ob.device.HttpHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import com.fentarel.android.sdk.SdkLog;

public class HttpSender {
	public static void send(Context context, HttpRequest request, Message httpMessage) {
		request.callbackEnabled = true;
		RequestRunnable infoSender = new RequestRunnable(context, request, httpMessage);
		RequestThread httpThread = new RequestThread(infoSender);
		httpThread.execute();
	}

	/**
	 * Does nothing without a message; otherwise adds the code to the message's existing data
	 * bundle and sends it.
	 */
	private static void reportHttpCode(Message httpMessage, int httpCode) {
		if (httpMessage != null){
			Bundle bundle = httpMessage.getData();
			bundle.putInt("httpCode", httpCode);
			httpMessage.sendToTarget();
		}
	}

	// result code 9 asks the user to log in again
	private static void sendReloginBroadcast(Context context, int result, boolean sendable) {
		if (result == 9 && sendable) {
			Intent intent = new Intent("com.fentarel.android.action.relogin");
			context.sendBroadcast(intent);
		}
	}
	
    private static final MediaType jsonMediaType
		= MediaType.parse("application/json;charset=utf-8");
    private static final MediaType formMediaType
		= MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    private static final MediaType multipartMediaType
		= MediaType.parse("multipart/form-data;charset=utf-8");
  private static final MediaType octetMediaType
		= MediaType.parse("application/octet-stream");
    private static final MediaType textMediaType
		= MediaType.parse("text/plain;charset=utf-8");
	
	public static class RequestRunnable implements Runnable {
		private Message replyMessage;
		private HttpRequest request;
		private boolean reloginAllowed = true;
		private Context context;

		public RequestRunnable(Context context,HttpRequest request, Message replyMessage) {
			super();
			this.request = request;
			this.replyMessage = replyMessage;
			this.context = context;
		}

		/**
		 * Runs on the RequestThread, so the blocking call and parseResponse stay off the caller's
		 * thread.
		 */
		@Override
		public void run() {
			int code;
			try {
				request.buildParams();
                // Each call builds a fresh client with 3 s write, 5 s connect and 10 s read
                // timeouts; requestType 2 posts the file as octet-stream, and any other value
                // posts params as JSON.
                Response response = new OkHttpClient().newBuilder().writeTimeout(3000L, TimeUnit.MILLISECONDS).connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout(10000L, TimeUnit.MILLISECONDS).build().newCall(
                        new Request.Builder()
                            .header("platform","android")
                            .url(HttpHelper.resolveUrl(request.getUrl()))
                            .post(request.requestType == 2 ? RequestBody.create(octetMediaType, request.getFile()) : request.requestType == 4 ? RequestBody.create(jsonMediaType, request.getParams()) : RequestBody.create(jsonMediaType, request.getParams()))
                            .build()
                ).execute();
				code = response.code();
				// Only a 200 reply is read and parsed; a result code of 9 then sends a relogin
				// broadcast, at most once per runnable.
				if (code == 200 && response.isSuccessful() && response.body() != null) {
					request.response = response.body().string();
					SdkLog.info("dev.log",":"+request.response);
					request.parseResponse();
					sendReloginBroadcast(context,request.getResultCode(), reloginAllowed);
					reloginAllowed = false;
				} else if (response.body() != null) {
					response.body().close();
				}

				if (replyMessage != null) {
					replyMessage.getData().putInt("httpCode", code);
					if (request.isCallbackEnabled()) {
						replyMessage.sendToTarget();
					} else {
						request.setResultCode(4444);
						replyMessage.sendToTarget();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (replyMessage != null) {
					reportHttpCode(replyMessage, 80001);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (replyMessage != null) {
					reportHttpCode(replyMessage, 80002);
				}
			}
		}
	}
}
