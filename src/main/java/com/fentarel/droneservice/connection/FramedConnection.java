package com.fentarel.droneservice.connection;

import com.fentarel.droneservice.protocol.analysis.FrameAnalysis;
import com.fentarel.droneservice.protocol.analysis.Request;

/**
 * What AoaConnection and AdbConnection share: the FrameAnalysis that frames channels on the
 * stream they open.
 */
abstract class FramedConnection implements Connection {
    protected final FrameAnalysis analyzer = new FrameAnalysis(32, 16 * 1024);

    @Override
    public void addListener(Request request) {
        analyzer.sendRequest(request);
    }

    @Override
    public void removeChannel(int channelId) {
        analyzer.cancel(channelId);
    }

    @Override
    public int send(int channelId, byte[] data) {
        return analyzer.request(channelId, data);
    }

    @Override
    public int sendRange(int channelId, byte[] data, int offset, int length) {
        return analyzer.requestRange(channelId, data, offset, length);
    }

    @Override
    public void deliver(int channelId, byte[] data) {
        analyzer.sendPacket(channelId, data);
    }
}
