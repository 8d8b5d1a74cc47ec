/*
 * Base for the mode requests: it reports status as the return code and 0x28 (40) as the type.
 */
package com.fentarel.android.sdk.packet.mode;

import com.fentarel.android.sdk.net.BaseRequest;

public abstract class PacketBase extends BaseRequest {
    protected byte typeCode = 24;
    protected byte subCode = 0;
    /**
     * Stays -1 until a subclass stores a status from a matching reply.
     */
    protected int status = -1;

    @Override
    public int getReturnCode() {
        return status;
    }

    @Override
    public int getType() {
        return 0x28;
    }

}
