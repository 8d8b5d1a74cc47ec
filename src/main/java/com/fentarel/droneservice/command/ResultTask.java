/*
 * Response handler for a Result that turns a timeout into onError with code 501.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;

public class ResultTask<T> extends ResponseHandler<Result<T>> {
	@Override
	public void onTimeout() {
		this.onError(501);
	}
}
