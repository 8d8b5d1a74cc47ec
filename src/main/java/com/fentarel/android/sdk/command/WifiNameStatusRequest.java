/*
 * Builds a 156-byte frame holding an SSID and a password, and from a successful reply decodes a
 * zero-terminated name and a status byte. prepare sets version, and beforeSend uses it as the
 * payload length, so prepare must run first. handleResponse checks the inherited returnCode, then
 * reads the inherited responseData into name and statusByte, which getName and getStatus return.
 * The other hooks assign fixed values to inherited fields, and onCancel derives the channel from
 * the SSID.
 */
package com.fentarel.android.sdk.command;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WifiNameStatusRequest extends FrameRequest {
    /**
     * ssid belongs to each instance and is used in beforeSend and onCancel.
     */
    private String ssid ;
    /**
     * Package-private, unlike ssid, and copied into the payload starting at offset 27.
     */
    String password ;
    private String name;
    private Byte statusByte;

    public WifiNameStatusRequest(String password,String ssid) {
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
        // A non-zero returnCode leaves both name and statusByte as they were.
        if(returnCode != 0){

        } else{
         ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // the name is a zero-terminated string starting at offset 26
            byte[] temArray = new byte[128];
            temArray[0] = 0x7f;
            int size = 0;
            // The scan ends at a zero byte, at the end of the reply, or after 128 bytes. For
            // example, bytes 'N', 'e', 't', 0 at offset 26 give size 3 and the name "Net".
            while(26 + size < responseData.length && size < temArray.length
                    && responseData[26 + size] != 0){
                temArray[size] = responseData[26 + size];
                size++;
            }
            byte[] curDataArray = new byte[size];
            for(int i=0;i<size;i++){
                curDataArray[i] = temArray[i];
            }
            // The bytes are decoded with the platform default charset.
            name = new String(curDataArray);

            // statusByte is only set when offset 155 exists. Until then it is null, and getStatus
            // returns 0.
            if(responseData.length > 155) {
                // A later reply of 155 bytes or fewer does not clear this, so an earlier status
                // stays in place.
                statusByte = responseData[155];
            }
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
        // The SSID is written from offset 11 and the password from offset 27, both in the platform
        // default charset. Byte 155 is set to 1 afterwards.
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

    public String getName() {
        return name;
    }

    public int getStatus(){
        // Unboxing widens the signed byte, so a stored 0x80 comes back as -128 and 0x05 as 5.
        return statusByte == null ? 0 : statusByte;
    }

    @Override
    public void onCancel() {
        // An SSID of "lab" gives the channel "323+lab".
        channel = String.format("%d+%s", 323, ssid);
    }
}
