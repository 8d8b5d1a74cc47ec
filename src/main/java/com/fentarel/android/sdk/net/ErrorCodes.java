package com.fentarel.android.sdk.net;

/**
 * The request key a received message completes, by MAVLink message id; empty for messages that
 * only go to listeners and broadcasts.
 */
public class ErrorCodes {

    public static String requestKeyFor(int msgId) {
        switch (msgId) {
            case 77:
                return "77";
            case 118:
                return "LOG117118";
            case 322:
                return "322";
            case 324:
                return "324";
            case 4004:
                return "4001+4004";
            case 4020:
                return "4011+4020";
            case 4002:
                return "4003+4002";
            case 261:
                return "525+261";
            case 262:
                return "527+262";
            case 40:
                return "44+40";
            case 47:
                return "39+47";
            case 44:
                return "43+44";
            case 39:
                return "40+39";
            case 259:
                return "521+259";
            case 148:
                return "520+148";
            case 4006:
                return "4006";
            case 4010:
                return "4010+76";
            default:
                return "";
        }
    }
}
