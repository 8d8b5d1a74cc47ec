package com.fentarel.android.sdk.net;

import android.content.Context;
import android.os.Message;

/**
 * Sends a request to the drone: over UDP by DroneLink, or through the USB sender while the remote
 * controller is connected (the flag), in which case DroneLink hands its frames to that sender.
 */
public class RequestRouter {

    public static void dispatch(Context context, BaseRequest request, Message message) {
        if (request instanceof FrameRequest)
            DroneLink.getInstance().sendRequest(context, (FrameRequest) request, message);
    }

    public static void send(Context context, FrameRequest request, Message message) {
        dispatch(context, request, message);
    }

    public static void setFlag(boolean usb) {
        DroneLink.getInstance().setPaused(usb);
    }

    public static void setSender(PacketSender sender) {
        DroneLink.getInstance().setSendListener(sender);
    }
}
