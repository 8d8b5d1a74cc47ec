/*
 * Builds a 29-byte request that carries the name "CAM_FWBUNDLEVER" and turns the reply into a
 * version string and its parts. prepare sets the payload length, beforeSend fills the payload at
 * fixed offsets, and handleResponse decodes a zero-return-code reply into the four string fields.
 * The getters read those fields and return "" instead of null, so callers can use them before any
 * reply or after a reply that did not parse.
 */
package com.fentarel.android.sdk.camera.set;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BigPackageVersionRequest extends FrameRequest {
    private String fullVersion;
    private String branch;
    private String versionName;
    private String buildVersion;
    public boolean enabled6 = false;

    @Override
    protected void parseResponse() {
        label = "320+CAM_FWBUNDLEVER";
    }

    @Override
    protected void prepare() {
        version = 29;
    }

    @Override
    protected void beforeSend() {
        // The array length is the value prepare stores in version (29), so prepare must run before
        // this. The name field ends at byte 28, which is the last byte.
        payload = new byte[version];

        payload[0] = 20;

        // Bytes 3, 6, 7 and 8 are never written, so they stay zero.
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // In little-endian order, -1 as a short writes 0xFF to both byte 9 and byte 10.
        bb.putShort(9, (short) -1);

        int index = 11;
        bb.put(index, (byte) 1);
        index = 12;
        bb.put(index, (byte) 0x64);

        String filepath = "CAM_FWBUNDLEVER";
        byte[] bytes = filepath.getBytes();
        byte[] temp = new byte[16];

        // The name is 15 ASCII bytes, so it fits the 16-byte field. A name longer than 16 bytes
        // would make arraycopy throw.
        System.arraycopy(bytes, 0, temp, 0, bytes.length);

        // For this 15-character name, byte 15 is the terminating zero.
        if (filepath.length() < temp.length) {
            temp[filepath.length()] = 0x00;
        }

        // The 16-byte field runs from 13 to 28, filling the payload exactly (13 + 16 = 29).
        System.arraycopy(temp, 0, payload, 13, temp.length);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 320;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 243;
    }

    public Message getMessage() {
        return replyMessage;
    }

    @Override
    protected void handleResponse() {
        // Logging happens before the return-code check, so failed replies are dumped too.
        HexLogger.logHexCopy(responseData, "camsdk", "MavGetBigPackageVersionRequest");
        if (returnCode == 0) {
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int index = 10;
            bb.getShort(index);
            index = 12;
            bb.getShort(index);

            index = 14;
            byte[] paramId = new byte[16];
            System.arraycopy(responseData, index, paramId, 0, paramId.length);

            index = 30;
            byte[] paramValueBytes = new byte[128];
            // The reply must hold at least 158 bytes (30 + 128), or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(responseData, index, paramValueBytes, 0, paramValueBytes.length);

            try {
                // Only the bytes before the first zero are decoded, so the zero padding is dropped.
                int len = 0;
                while (len < paramValueBytes.length && paramValueBytes[len] != 0) {
                    len++;
                }
                // If the value's first byte is zero, len is 0 and fullVersion becomes "". The
                // split is then skipped, and the other fields keep their earlier values.
                fullVersion = new String(paramValueBytes, 0, len, "UTF-8").toString();
                if (!TextUtils.isEmpty(fullVersion)) {
                    // first line, '_'-separated: [1] branch, [2] version, [3] BUILD<n>
                    fullVersion = fullVersion.split("\n")[0];

                    // For example, "X_main_1.2.3_BUILD45" gives branch "main", versionName "1.2.3"
                    // and buildVersion "45". Part 0 and any parts after the fourth are ignored.
                    String[] parts = fullVersion.split("_");
                    if (parts.length >= 4) {

                        branch = parts[1];
                        versionName = parts[2];

                        // If the fourth part lacks the "BUILD" prefix, buildVersion keeps its
                        // previous value.
                        if (parts[3].startsWith("BUILD")) {
                            buildVersion = parts[3].substring(5);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available, so this handler exists only to satisfy the checked
                // exception.
                e.printStackTrace();
            }

            Log.d("bigVersion", "branch is " + branch + ",version is " +
                    versionName + ", buildVersion is " + buildVersion);
        }
    }

    public String getFullVersion(){
        if (TextUtils.isEmpty(fullVersion)) {
            return "";
        } else {
            return fullVersion;
        }
    }

    public String getBranch() {
        if (TextUtils.isEmpty(branch)) {
            return "";
        } else {
            return branch;
        }
    }

    public String getVersion() {
        if (TextUtils.isEmpty(versionName)) {
            return "";
        } else {
            return versionName;
        }
    }

    public String getBuildVersion() {
        if (TextUtils.isEmpty(buildVersion)) {
            return "";
        } else {
            return buildVersion;
        }
    }

    @Override
    public void onCancel() {
        // This produces "320+CAM_FWBUNDLEVER", the same string that getChannel returns and
        // parseResponse stores in label.
        channel = String.format("%d+%s", (short) 320, "CAM_FWBUNDLEVER");
    }

    @Override
    protected String getChannel() {
        return "320+CAM_FWBUNDLEVER";
    }
}
