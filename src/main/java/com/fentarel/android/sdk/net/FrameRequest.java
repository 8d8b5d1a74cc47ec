package com.fentarel.android.sdk.net;

import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A MAVLink v2 request. A subclass lays out the frame without its start byte and CRC (length,
 * flags, seq, sysid, compid, msg id, payload) in its hooks; DroneLink runs them in order, finalises the
 * frame with the CRC_EXTRA the subclass gives and matches the reply by the request key.
 * Subclasses name the slots in one of two ways (payload/version/... or packet/packetLength/...);
 * this class reads whichever a subclass has set.
 */
public abstract class FrameRequest extends BaseRequest {
    // frame slots, first naming
    protected byte subType = 0;
    protected byte priority = 0;
    protected byte sysId = -1;
    protected byte compId = 0;
    protected int protocolVersion;
    protected byte destinationId;
    protected boolean enabled;
    protected int retryCount;
    protected String label;
    protected String note;
    protected String channel;
    protected String status;
    protected int returnCode;

    // frame slots, second naming
    protected byte[] packet;
    protected int packetLength;
    protected byte incompatFlags = 0;
    protected byte compatFlags = 0;
    protected byte systemId = -1;
    protected byte componentId = 0;
    protected int messageId;
    protected byte crcExtra;
    protected boolean needsResponse;
    protected int commandId;
    protected String requestTag;
    protected String responseKey;
    protected int resultCode;

    // COMMAND_ACK fields read by parseHeader
    protected int targetSystem;
    protected int responseCode;
    protected int responseValue;

    public boolean timedOut;

    protected Message replyMessage;
    protected long sessionId;

    /** The label onCancel() set as the request key, if it did (other requests use label as a tag). */
    private String labelKey;

    protected abstract void buildRequest();

    protected abstract void onSuccess();

    protected abstract void parseResponse();

    protected abstract void onFailure();

    public void onCancel() {
    }

    protected String getChannel() {
        return null;
    }

    void initialize() {
        prepare();
    }

    void prepareHeader() {
    }

    void prepareTarget() {
        buildRequest();
    }

    void prepareCommand() {
        onSuccess();
    }

    void prepareParams() {
        parseResponse();
    }

    void preparePayload() {
        beforeSend();
    }

    void finalizeRequest() {
        onFailure();
        String tag = label;
        onCancel();
        if (label != null && !label.equals(tag))
            labelKey = label;
    }

    byte[] getPayload() {
        return payload != null ? payload : packet;
    }

    int getMsgId() {
        return protocolVersion != 0 ? protocolVersion : messageId;
    }

    boolean hasResponse() {
        return enabled || needsResponse;
    }

    /** The CRC_EXTRA of the request's message. */
    byte getTargetSystemId() {
        return destinationId != 0 ? destinationId : crcExtra;
    }

    /** Records the reply status in the slot the subclass reads. */
    void setReplyStatus(int code) {
        returnCode = code;
        resultCode = code;
    }

    String getRequestKey() {
        String key = getChannel();
        if (isEmpty(key))
            key = channel;
        if (isEmpty(key))
            key = status;
        if (isEmpty(key))
            key = responseKey;
        if (isEmpty(key) && label != null && label.equals(labelKey))
            key = label;
        if (isEmpty(key))
            key = keyFromFrame();
        return key;
    }

    /** The key a reply to this frame completes: "76+command", "323+param id", "320+param id". */
    private String keyFromFrame() {
        byte[] frame = getPayload();
        int msgId = getMsgId();
        if (frame == null)
            return String.valueOf(msgId);
        switch (msgId) {
            case 76:
                if (frame.length >= 39) {
                    ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                    return "76+" + (buffer.getShort(37) & 0xFFFF);
                }
                break;
            case 323:
                return "323+" + text(frame, 11, 16);
            case 320:
                return "320+" + text(frame, 13, 16);
            case 20:
                return text(frame, 13, 16);
            case 23:
                return text(frame, 15, 16);
            default:
                break;
        }
        return String.valueOf(msgId);
    }

    private static String text(byte[] frame, int offset, int max) {
        int end = offset;
        while (end < frame.length && end < offset + max && frame[end] != 0)
            end++;
        return offset < frame.length ? new String(frame, offset, end - offset) : "";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Reads a COMMAND_ACK: result, target system and component. */
    protected void parseHeader(byte[] data) {
        if (data == null || data.length < 13)
            return;
        responseCode = data[12] & 0xFF;
        if (data.length > 19) {
            targetSystem = data[18] & 0xFF;
            responseValue = data[19] & 0xFF;
        }
    }

    /** The COMMAND_ACK's result and its last value, as parseHeader read them. */
    public int getFirstCount() {
        return responseCode;
    }

    public int getSecondCount() {
        return responseValue;
    }

    private int replyStatus() {
        return packet != null && payload == null ? resultCode : returnCode;
    }

    @Override
    public int getReturnCode() {
        return replyStatus();
    }

    public int getState() {
        return replyStatus();
    }

    public int getErrorCode() {
        return replyStatus();
    }

    public int getExecuteCode() {
        return replyStatus();
    }

    public int getResultState() {
        return replyStatus();
    }

    public int getExecResult() {
        return replyStatus();
    }

    public int getResult() {
        return replyStatus();
    }

    public Message getMessage() {
        return replyMessage;
    }

    public Message getReplyMessage() {
        return replyMessage;
    }
}
