/*
 * Request for the infrared stream: it reports id 8554 and logs receive errors.
 */
package com.fentarel.droneservice.protocol.analysis;

import com.fentarel.droneservice.support.RcLog;

public abstract class InfraredStream extends Request {

	@Override
	public void onError(Throwable t) {
		RcLog.error("receive Infrara stream error:", t);
	}

	@Override
	public int getId() {
		return 8554;
	}

}
