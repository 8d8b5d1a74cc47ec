/*
 * Sends a seven-byte mode request whose last byte is 2. When the reply echoes 2 at byte 7, the
 * big-endian short at offset 4 is stored as status.
 */
package com.fentarel.android.sdk.packet.mode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModeTwoRequest extends PacketBase {
    @Override
    protected void prepare() {
        this.version = 0x02;
    }
    @Override
    protected void beforeSend() {
        // version is 2, so the array is 7 bytes long, and bytes 3 and 4 stay zero.
        this.payload = new byte[5 + version];
        this.payload[0] = 0x02;
        this.payload[1] = subCode;
        this.payload[2] = 0x00;

        this.payload[5] = 0x00;
        this.payload[6] = 0x02;

    }
    @Override
    protected void handleResponse() {
        // Any other echo leaves status unchanged. The reply needs at least 8 bytes.
        if(responseData[7] == 2){
            ByteBuffer wrapped = ByteBuffer.wrap(responseData);
            wrapped.order(ByteOrder.BIG_ENDIAN);
            this.status = wrapped.getShort(4);
        }
    }

}
