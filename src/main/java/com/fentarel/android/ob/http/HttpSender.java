package com.fentarel.android.ob.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import b.aa;
import b.ab;
import b.u;
import b.w;
import b.z;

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
	
    private static final u jsonMediaType
		= u.b("application/json;charset=utf-8");
    private static final u formMediaType
		= u.b("application/x-www-form-urlencoded;charset=utf-8");
    private static final u multipartMediaType
		= u.b("multipart/form-data;charset=utf-8");
  private static final u octetMediaType
		= u.b("application/octet-stream");
    private static final u textMediaType
		= u.b("text/plain;charset=utf-8");
	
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

		@Override
		public void run() {
			int code;
			try {
				request.buildParams();
                ab response = new w().z().a(3000L, TimeUnit.MILLISECONDS).b(5000L, TimeUnit.MILLISECONDS).c(10000L, TimeUnit.MILLISECONDS).a().a(
                        new z.a_2()
                            .b("platform","android")
                            .a(request.getUrl())
                            .a(request.requestType == 2 ? aa.a(octetMediaType, request.getFile()) : request.requestType == 4 ? aa.a(jsonMediaType, request.getParams()) : aa.a(jsonMediaType, request.getParams()))
                            .a()
                ).a();
				code = response.b();
				if (code == 200 && response.c() && response.f() != null) {
					request.response = response.f().d();
					SdkLog.info("dev.log",":"+request.response);
					request.parseResponse();
					sendReloginBroadcast(context,request.getResultCode(), reloginAllowed);
					reloginAllowed = false;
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
