/*
 * Reads a drone serial number in four pieces and joins them. requestVehicleIds sends the first
 * device-name request. Each reply comes back as a message to SnHandler, which decodes the returned
 * int into characters and only then sends the next request, so the four requests run strictly one
 * after another. After the fourth reply the pieces are joined into droneSn, and the registered
 * SnCallback hears true only if droneSn is neither empty nor "-1". A failure at steps one to three
 * reports false and stops the chain. All state lives in the singleton, so every caller shares the
 * pieces, the result and the single callback.
 */
package com.fentarel.android.ob.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

public class DroneSnHelper {

    private static DroneSnHelper instance;
    private SnHandler handler;
    /**
     * Decoded text of each reply. A part stays null until its reply arrives and is set to "" on a
     * failed reply, and assembleDroneSn needs all four to be non-empty.
     */
    private String snPart1;
    private String snPart2;
    private String snPart3;
    private String snPart4;
    /**
     * Null before any result, "-1" or "" after a failed step, and the joined parts once assembly
     * succeeds; getDroneSn returns it as it is.
     */
    private String droneSn;
    /**
     * Message codes that tie each reply to its step; SnHandler switches on them.
     */
    private final int msgVehicleId1 = 1;
    private final int msgVehicleId2 = 2;
    private final int msgVehicleId3 = 3;
    private final int msgVehicleId4 = 4;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Set once assembly succeeds and never cleared, so after that every requestVehicleIdN call
     * does nothing and no further callback fires.
     */
    private boolean snAssembled = false;
    /**
     * Each request is kept so the handler can read its return code and value, and can check that
     * the reply message is the one obtained for it.
     */
    private DeviceNameRequest request1;
    private DeviceNameRequest request2;
    private DeviceNameRequest request3;
    private DeviceNameRequest request4;

    public interface SnCallback {
        void onResult(boolean result);
    }

    private SnCallback snCallback;


    private DroneSnHelper() {
        // Binding to the main looper makes every reply, and so every SnCallback call, run on the
        // main thread whatever thread delivers the message.
        handler = new SnHandler(Looper.getMainLooper());
    }

    /**
     * Lazily creates the one shared instance on first call.
     */
    public static DroneSnHelper getInstance() {
        if (instance == null) {
            instance = new DroneSnHelper();
        }
        return instance;
    }


    /**
     * Starts the chain at step one; calling it again after a finished read has no effect because
     * of snAssembled.
     */
    public void requestVehicleIds() {
        Log.d(logTag, "sendMavGetMavVehicleId  ");
        requestVehicleId1();
    }

    private void requestVehicleId1() {
        if (!snAssembled) {
            request1 = new DeviceNameRequest("MAV_VEHICLE_ID1");
            // The obtained message carries msgVehicleId1 as its what, which routes the reply to
            // the first case in SnHandler.
            RequestRouter.dispatch(GeneralHelper.getContext(), request1, handler.obtainMessage(msgVehicleId1));
            Log.d(logTag, "sendMavGetMavVehicleId1  ");
        }
    }

    private void requestVehicleId2() {
        if (!snAssembled) {
            request2 = new DeviceNameRequest("MAV_VEHICLE_ID2");
            RequestRouter.dispatch(GeneralHelper.getContext(), request2, handler.obtainMessage(msgVehicleId2));
            Log.d(logTag, "sendMavGetMavVehicleId2  ");
        }
    }

    private void requestVehicleId3() {
        if (!snAssembled) {
            request3 = new DeviceNameRequest("MAV_VEHICLE_ID3");
            RequestRouter.dispatch(GeneralHelper.getContext(), request3, handler.obtainMessage(msgVehicleId3));
            Log.d(logTag, "sendMavGetMavVehicleId3  ");
        }
    }

    private void requestVehicleId4() {
        if (!snAssembled) {
            request4 = new DeviceNameRequest("MAV_VEHICLE_ID4");
            RequestRouter.dispatch(GeneralHelper.getContext(), request4, handler.obtainMessage(msgVehicleId4));
            Log.d(logTag, "sendMavGetMavVehicleId4  ");
        }
    }

    public String getDroneSn() {
        return droneSn;
    }

    public void setSnCallback(SnCallback snCallback) {
        this.snCallback = snCallback;
    }

    // Decodes the four bytes of the value, lowest byte first, into characters.
    private String intToAsciiString(int number) {
        String str = "";
        try {
            // Integer.toBinaryString drops leading zeros, so the length exceeds 24 only when the
            // top byte is non-zero or the value is negative (32 digits); otherwise "" is returned.
            // For example, 0x41424344 gives 31 digits, split into 01000100, 01000011, 01000010 and
            // 1000001, which become 'D', 'C', 'B', 'A', so the result is "DCBA".
            String binaryString = Integer.toBinaryString(number);
            String[] asciiBinaryStrings = {"", "", "", ""};
            if (binaryString != null && binaryString.length() > 24) {
                asciiBinaryStrings[0] = binaryString.substring(binaryString.length() - 8);
                asciiBinaryStrings[1] = binaryString.substring(binaryString.length() - 16, binaryString.length() - 8);
                asciiBinaryStrings[2] = binaryString.substring(binaryString.length() - 24, binaryString.length() - 16);
                asciiBinaryStrings[3] = binaryString.substring(0, binaryString.length() - 24);
                for (int i = 0; i < asciiBinaryStrings.length; i++) {
                    str += (char) Integer.parseInt(asciiBinaryStrings[i], 2);
                }
            }
        } catch (Exception e) {
            // Any parse failure yields "", so the later emptiness check rejects this part.
            str = "";
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Joins the parts at most once and only if all four are non-empty; a part decoded as "" leaves
     * droneSn unchanged, and the step-four callback then reports on that earlier value.
     */
    private void assembleDroneSn() {
        Log.d(logTag, "assembleDroneSN, hasUpdateSN is " + snAssembled);
        if (!snAssembled && !TextUtils.isEmpty(snPart1) && !TextUtils.isEmpty(snPart2) && !TextUtils.isEmpty(snPart3) && !TextUtils.isEmpty(snPart4)) {
            droneSn = snPart1 + snPart2 + snPart3 + snPart4;
            Log.d(logTag, "mDroneSN is " + droneSn);
            snAssembled = true;
        }
    }

    private class SnHandler extends Handler {

        private SnHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int resultCode;
            int param1 = -1;
            int param2 = -1;
            int param3 = -1;
            int param4 = -1;
            // Each case reads "resultCode" from the message data: 200 means a reply arrived and
            // ERROR_TIMEOUT means none did. Any other code leaves paramN at -1, so steps one to
            // three report false.
            switch (msg.what) {
                case msgVehicleId1:
                    resultCode = msg.getData().getInt("resultCode");
                    if (resultCode == 200) {
                        int returnCodePart = request1.getReturnCode();
                        // Return codes 0 and 5 are both accepted. Any other code in steps one to
                        // three leaves paramN at -1 and ends the chain with a false result.
                        if (returnCodePart == 0 || returnCodePart == 5) {
                            // Identity check that this message is the reply tied to the current
                            // request; a different message counts as a failure.
                            if (msg == request1.getReplyMessage()) {
                                param1 = request1.getIntValue();
                                Log.d(logTag, "param1 is " + param1);
                                // A value of -1 from the device is treated as a failure: droneSn
                                // becomes "-1" and the chain stops.
                                if (param1 == -1) {
                                    snPart1 = "";
                                    droneSn = "-1";
                                } else {
                                    snPart1 = intToAsciiString(param1);
                                    // The next request is sent only after this part is decoded,
                                    // which keeps the four steps in order.
                                    requestVehicleId2();
                                }
                            } else {
                                snPart1 = "";
                                droneSn = "";
                                param1 = -1;
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        snPart1 = "";
                        // Step one marks a timeout with "-1", while steps two to four use ""; both
                        // make the final result false.
                        droneSn = "-1";
                        param1 = -1;
                    }
                    Log.d(logTag, "MSG_GET_MAV_VEHICLE_ID1 is : " + resultCode + ", param1 is : " + param1);
                    // Steps one to three report only failure here; success is reported once, by
                    // step four.
                    if (param1 == -1 && snCallback != null) {
                        snCallback.onResult(false);
                    }
                    break;
                case msgVehicleId2:
                    resultCode = msg.getData().getInt("resultCode");
                    if (resultCode == 200) {
                        int returnCodePart = request2.getReturnCode();
                        if (returnCodePart == 0 || returnCodePart == 5) {
                            if (msg == request2.getReplyMessage()) {
                                param2 = request2.getIntValue();
                                if (param2 == -1) {
                                    snPart2 = "";
                                    droneSn = "-1";
                                } else {
                                    snPart2 = intToAsciiString(param2);
                                    requestVehicleId3();
                                }
                            } else {
                                snPart2 = "";
                                droneSn = "";
                                param2 = -1;
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        snPart2 = "";
                        droneSn = "";
                    }
                    Log.d(logTag, "MSG_GET_MAV_VEHICLE_ID2 is : " + resultCode + ", param2 is : " + param2);
                    if (param2 == -1 && snCallback != null) {
                        snCallback.onResult(false);
                    }
                    break;
                case msgVehicleId3:
                    resultCode = msg.getData().getInt("resultCode");
                    if (resultCode == 200) {
                        int returnCodePart = request3.getReturnCode();
                        if (returnCodePart == 0 || returnCodePart == 5) {
                            if (msg == request3.getReplyMessage()) {
                                param3 = request3.getIntValue();
                                if (param3 == -1) {
                                    snPart3 = "";
                                    droneSn = "-1";
                                } else {
                                    snPart3 = intToAsciiString(param3);
                                    requestVehicleId4();
                                }
                            } else {
                                snPart3 = "";
                                droneSn = "";
                                param3 = -1;
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        snPart3 = "";
                        droneSn = "";
                    }
                    Log.d(logTag, "MSG_GET_MAV_VEHICLE_ID3 is : " + resultCode + ", param3 is : " + param3);
                    if (param3 == -1 && snCallback != null) {
                        snCallback.onResult(false);
                    }
                    break;
                case msgVehicleId4:
                    resultCode = msg.getData().getInt("resultCode");
                    Log.d(logTag, "MSG_GET_MAV_VEHICLE_ID4 is " + resultCode);
                    if (resultCode == 200) {
                        // Unlike the earlier steps, a return code other than 0 or 5 clears the
                        // part and droneSn here.
                        int returnCodePart = request4.getReturnCode();
                        if (returnCodePart == 0 || returnCodePart == 5) {
                            if (msg == request4.getReplyMessage()) {
                                param4 = request4.getIntValue();
                                if (param4 == -1) {
                                    snPart4 = "";
                                    droneSn = "-1";
                                } else {
                                    snPart4 = intToAsciiString(param4);
                                    assembleDroneSn();
                                }
                            } else {
                                snPart4 = "";
                                droneSn = "";
                                param4 = -1;
                            }
                        } else {
                            snPart4 = "";
                            droneSn = "";
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        snPart4 = "";
                        droneSn = "";
                    }
                    Log.d(logTag, "MSG_GET_MAV_VEHICLE_ID4 is : " + resultCode + ", param4 is : " + param4);
                    // Step four always calls back. After four good replies droneSn holds the
                    // joined text and the result is true, while a timeout here leaves droneSn as
                    // "" and yields false.
                    if (snCallback != null) {
                        snCallback.onResult(!TextUtils.isEmpty(droneSn) && !TextUtils.equals(droneSn, "-1"));
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
