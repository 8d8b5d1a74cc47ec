/*
 * Maps a numeric code to a user-facing string resource. It covers HTTP statuses 500 and 404 and
 * the codes HttpSender sets itself: 80001 after a JSON failure, 80002 after an I/O failure, and
 * 4444, which it stores as a request's result code.
 */
package com.fentarel.android.ob.http;

import android.content.Context;

import com.fentarel.android.ob.R;

public class HttpErrorMessages {
	/**
	 * it will return a message from httpCode.
	 */
	public static String getErrorMessage(Context context, int httpCode) {
        // Any code without a case, such as 200 or 403, falls through and yields this empty string.
        String message = "";
        switch (httpCode) {
            case 500:
                message = context.getString(R.string.is_error_500);
                break;
            case 404:
                message = context.getString(R.string.flight_log_http_error_404);
                break;
            case 80001:
                message = context.getString(R.string.is_error_json);
                break;
            case 80002:
                message = context.getString(R.string.is_error_time_out);
                break;
            case 4444:
                message = context.getString(R.string.flight_log_http_error_4444);
                break;
                
        }
        return message;
	}
}
