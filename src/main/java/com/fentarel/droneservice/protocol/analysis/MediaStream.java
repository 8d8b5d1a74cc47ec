/*
 * Request for the media stream: it reports id 554 and logs receive errors.
 */
package com.fentarel.droneservice.protocol.analysis;

import com.fentarel.droneservice.support.RcLog;

public abstract class MediaStream extends Request {

	@Override
	public void onError(Throwable t) {
		RcLog.error("receive media stream error:", t);
	}

	@Override
	public int getId() {
		return 554;
	}

}
