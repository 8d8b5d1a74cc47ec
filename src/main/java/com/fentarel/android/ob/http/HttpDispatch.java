/*
 * Passes a request and its reply message straight to HttpSender, which posts it on a new thread.
 */
package com.fentarel.android.ob.http;

import android.content.Context;
import android.os.Message;

public class HttpDispatch {
	
	public static void send(Context context, HttpRequest request, Message httpMessage){
		HttpSender.send(context, request, httpMessage);
	}
	
}
