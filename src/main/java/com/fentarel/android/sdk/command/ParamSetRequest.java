/*
 * Builds a 32-byte little-endian frame that carries one named parameter with its value and type,
 * and decodes the value returned in the reply. The name passed to the constructor decides in
 * beforeSend whether the value goes out as an int or a float. handleResponse uses the reply's type
 * byte the same way to fill replyValue and responseType, which the getters expose. prepare sets
 * version, and beforeSend uses it as the payload length, so prepare must run first.
 */
package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParamSetRequest extends FrameRequest {
    private String paramName ;
    private float paramValue ;

    /**
     * Stays -1 unless a successful reply carries type 6.
     */
    private int responseType = -1;
    private float replyValue;
    private int paramType;

    public ParamSetRequest(float paramValue,String paramName,int paramType){
        this.paramValue = paramValue;
        this.paramName = paramName;
        this.paramType = paramType;
    }

    @Override
    protected void prepare() {
        version = 32;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 23;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // these parameters are integer-typed and sent as int, all others as float
        switch (paramName){
            case "GF_ACTION" :
            case "COM_LOW_BAT_ACT" :
            case "COM_LED_MODE" :
            case "COM_OPT_TEST" :
            case "RC_TESTPILOT" :
            case "MPC_REALSENSE" :
            case "MNT_TEAM_MODE" :
            case "EKF2_AID_MASK" :
            case "MAV_VEHICLE_ID1" :
            case "MAV_VEHICLE_ID2" :
            case "MAV_VEHICLE_ID3" :
            case "MAV_VEHICLE_ID4" :
                // The cast truncates toward zero, so 3.7f is sent as the int 3 in bytes 9 to 12.
                payloadBuffer.putInt(9,(int) paramValue);
                break;
            default:
                payloadBuffer.putFloat(9,paramValue);
                break;

        }

        payloadBuffer.put(13,(byte) 1);
        payloadBuffer.put(14,(byte) 1);
        // getBytes uses the platform default charset. The name fills bytes 15 to 30; it is cut to
        // 16 bytes when longer and left zero-padded when shorter.
        byte[] byteParamName = paramName.getBytes();
        if(byteParamName.length >= 16){
            System.arraycopy(byteParamName,0,payload,15,16);
        } else{
            System.arraycopy(byteParamName,0,payload,15,byteParamName.length);
        }
        // The type is narrowed to a single byte and placed at the last index of the 32-byte
        // payload.
        payloadBuffer.put(31,(byte) paramType);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 23;
    }

    @Override
    protected void handleResponse() {
        // A non-zero returnCode leaves replyValue and responseType as they were.
        if(returnCode != 0){

        } else{
            ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int paramType = (byteBuffer.get(34) & 0xff);
            // Type 6 marks an int reply, which is stored in both fields. For example, an int 7 at
            // offset 10 gives responseType 7 and replyValue 7.0f. Any other type leaves
            // responseType unchanged.
            if(paramType == 6){
                replyValue = responseType = byteBuffer.getInt(10);
            } else{
                replyValue = byteBuffer.getFloat(10);
            }
        }
    }

    @Override
    protected void buildRequest() {
        destinationId = -88;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    public float getResponseValue() {
        return replyValue;
    }

    public int getResponseType() {
        return responseType;
    }

    public Message getMessage(){
        return replyMessage;
    }


    @Override
    public void onCancel() {
        // The channel is the parameter name itself, not a number pair like the one the sibling
        // requests use.
        channel = paramName;
    }
}
