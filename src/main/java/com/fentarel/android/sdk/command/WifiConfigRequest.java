/*
 * Builds a 156-byte frame that carries the SSID and passphrase given to the constructor at fixed
 * offsets, fills bytes 4 and 5 from the inherited sysId and compId, and on a reply with returnCode
 * 0 extracts a zero-terminated text from offset 26 into responseText. onCancel puts 323 and the
 * SSID into label.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WifiConfigRequest extends FrameRequest {
	String passphrase;
	private String ssid;
	private String responseText;

	public WifiConfigRequest(String passphrase, String ssid) {
		this.passphrase = passphrase;
		this.ssid = ssid;
	}

    @Override
    protected void parseResponse() {
        note = "";
    }

    @Override
	protected void prepare() {
		version = 0x9C;
	}

	@Override
	protected void beforeSend() {
        payload = new byte[version];
        payload[0] = (byte)147;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(9, (byte)1);
        buffer.put(10, (byte)100);
        // Both strings are encoded with the platform default charset; a null SSID or passphrase
        // throws NullPointerException here.
        byte[] ssidBytes = ssid.getBytes();
        byte[] passphraseBytes = passphrase.getBytes();
		// The SSID starts at 11 and the passphrase at 27, giving the SSID bytes 11–26 and the
		// passphrase bytes 27–154 before the flag at 155; the copies use the full encoded lengths.
		System.arraycopy(ssidBytes, 0, payload, 11, ssidBytes.length);
        System.arraycopy(passphraseBytes, 0, payload, 27, passphraseBytes.length);
        buffer.put(155, (byte)1);
	}

	@Override
	protected void onSuccess() {
		protocolVersion = 323;
	}

    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
	protected void buildRequest() {
		destinationId = (byte)78;
	}

	@Override
	protected void handleResponse() {
        if(returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] buf1 = new byte[128];
            buf1[0] = 127;
            int i = 0;
            byte c;
            // zero-terminated text starting at offset 26
            while(i + 26 < responseData.length && i < buf1.length && (c = responseData[i+26]) != 0) {
                buf1[i] = c;
                i++;
            }
            // Trims to the i bytes copied, so a reply with the terminator right at offset 26 sets
            // responseText to an empty string.
            byte[] buf2 = new byte[i];
            for(int j=0;j<i;j++) {
                buf2[j] = buf1[j];
            }
            responseText = new String(buf2);
        }
	}

    public String getResponseText() {
        return responseText;
    }

    @Override
    public void onCancel() {
        label = String.format("%d+%s", 323, ssid);
    }

}
