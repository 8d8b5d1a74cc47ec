package com.fentarel.droneservice.connection;

import android.content.Context;

import com.fentarel.droneservice.ConnectionListener;
import com.fentarel.droneservice.protocol.analysis.AOAMonitor;

/**
 * The remote controller as a USB accessory: AOAMonitor opens the accessory and feeds its stream
 * to a FrameAnalysis, which splits it into channel frames.
 */
public class AoaConnection extends FramedConnection {
    private final AOAMonitor monitor;

    public AoaConnection(Context context) {
        monitor = new AOAMonitor(context, analyzer);
    }

    @Override
    public void open(Object context, ConnectionListener listener) {
        monitor.setListener(listener);
        monitor.start();
    }

    @Override
    public void close() {
        monitor.stop();
    }
}
