/*
 * Sends a seven-byte mode request whose last byte is 3. When the reply echoes 3 at byte 7, the
 * big-endian short at offset 4 is stored as status.
 */
package com.fentarel.android.sdk.packet.mode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModeThreeRequest  extends PacketBase {
    @Override
    protected void prepare() {
        this.version = 2;
    }

    @Override
    protected void beforeSend() {
        // version is 2, so the array is 7 bytes long, and bytes 3 and 4 stay zero.
        this.payload = new byte[version + 5];
        this.payload[0] = 2;
        this.payload[1] = subCode;
        this.payload[2] =0;
        this.payload[5] =(byte)0;
        this.payload[6] = 3;
    }

    @Override
    protected void handleResponse() {
        // Any other echo leaves status unchanged. The reply needs at least 8 bytes.
        if(responseData[7] == 3){
            ByteBuffer wrapped = ByteBuffer.wrap(responseData);
            wrapped.order(ByteOrder.BIG_ENDIAN);
            this.status = wrapped.getShort(4);
        }
    }


}
