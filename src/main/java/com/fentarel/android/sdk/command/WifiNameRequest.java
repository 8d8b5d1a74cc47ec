/*
 * Builds a 156-byte frame holding an SSID and a password, and reads a zero-terminated name back
 * from a successful reply. prepare sets version, and beforeSend uses it as the payload length, so
 * prepare must run first. handleResponse checks the inherited returnCode, then decodes the
 * inherited responseData into name. The other hooks assign fixed values to inherited fields, and
 * onCancel builds the channel from the SSID.
 */
package com.fentarel.android.sdk.command;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WifiNameRequest extends FrameRequest {
    /**
     * The SSID passed to this instance's constructor, read by beforeSend and onCancel.
     */
    private String ssid ;
    /**
     * Package-private, unlike ssid, and copied into the payload starting at offset 27.
     */
    String password ;
    private String name;

    public WifiNameRequest(String password,String ssid) {
        this.password = password;
        this.ssid = ssid;
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void handleResponse() {
       Log.e("wifi","parseResponse");
       // A non-zero returnCode skips decoding, so name keeps its earlier value, which is null
       // before the first success.
       if(returnCode != 0){

       } else{
            ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // the name is a zero-terminated string starting at offset 26
            byte[] temArray = new byte[128];
            temArray[0] = 0x7f;
            int size = 0;
            // Copying stops at a zero byte, at the end of the reply, or after 128 bytes. For
            // example, reply bytes 'A', 'B', 0 from offset 26 give size 2 and the name "AB".
            while(26 + size < responseData.length && size < temArray.length
                    && responseData[26 + size] != 0){
                temArray[size] = responseData[26 + size];
                size++;
            }
            byte[] curDataArray = new byte[size];
            for(int i=0;i<size;i++){
                curDataArray[i] = temArray[i];
            }
            // new String decodes the bytes with the platform default charset.
            name = new String(curDataArray);
       }
    }

    @Override
    protected void prepare() {
        version = 156;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = -109;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(9,(byte)1);
        byteBuffer.put(10,(byte)100);
        // Both strings are encoded with the platform default charset. The SSID starts at offset 11
        // and the password at offset 27, and unused bytes before offset 155 stay zero.
        byte[] byteText = ssid.getBytes();
        byte[] bytePassword = password.getBytes();
        System.arraycopy(byteText,0,payload,11,byteText.length);
        System.arraycopy(bytePassword,0,payload,27,bytePassword.length);
        byteBuffer.put(155,(byte)1);
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = 78;
    }

    @Override
    protected void parseResponse() {
        label = "";
    }

    @Override
    public void onCancel() {
        // An SSID of "lab" gives the channel "323+lab".
        channel = String.format("%d+%s", 323, ssid);
    }
}
