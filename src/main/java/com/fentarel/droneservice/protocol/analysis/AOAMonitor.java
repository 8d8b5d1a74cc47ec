/*
 * Watches for an Android Open Accessory connection, opens it and feeds its streams to a Transport.
 * Broadcasts arrive on two receivers: one registered with the system for USB state and permission
 * replies, and one registered locally for an attach action. Both only post messages to a
 * UsbHandler running on a dedicated HandlerThread, so opening and closing happen in order on one
 * thread. An opened descriptor goes to AccessoryReader, whose reader thread gives the transport
 * its output, reports the connection and pulls input until the stream fails. Call start to begin
 * watching and stop to unregister and close.
 */
package com.fentarel.droneservice.protocol.analysis;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.droneservice.ConnectionListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AOAMonitor {
    private UsbHandler usbHandler;
    /**
     * Looper of the thread started in the constructor; every message for usbHandler is handled
     * there.
     */
    private Looper looper;
    private AccessoryReader accessoryReader;

    /**
     * Turns system USB broadcasts into callbacks: a state change passes its extras on, and a
     * permission reply becomes attached when granted and detached when refused.
     */
    private static class UsbStateReceiver extends BroadcastReceiver {
        public interface UsbCallback {
            void onAccessoryDetached(UsbAccessory accessory);
            void onUsbState(@Nullable Bundle bundle);
            void onAccessoryAttached(UsbAccessory accessory);
        }

        private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

        private UsbCallback usbCallback;
        private IntentFilter filter;

        public UsbStateReceiver(UsbCallback callback) {
            usbCallback = callback;

            filter = new IntentFilter();
            filter.addAction(ACTION_USB_STATE);
            // The permission reply is sent through the PendingIntent that UsbHandler passes to
            // requestPermission, so this receiver must also listen for that action.
            filter.addAction(UsbHandler.ACTION_USB_PERMISSION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_USB_STATE)) {
                usbCallback.onUsbState(intent.getExtras());
            } else if (action.equals(UsbHandler.ACTION_USB_PERMISSION)) {
                // A reply without an accessory cannot be acted on and is dropped.
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory == null) {
                    return;
                }
                // A missing grant extra counts as refused because of the false default.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usbCallback.onAccessoryAttached(accessory);
                } else {
                    usbCallback.onAccessoryDetached(accessory);
                }
            }
        }
    }

    /**
     * Local hook: an in-app broadcast of the attach action makes the monitor try again to open the
     * first listed accessory.
     */
    private static class AttachReceiver extends BroadcastReceiver {
        public interface AttachCallback {
            void onAttached();
        }

        private static final String ACTION_ATTACH = "com.fentarel.usb.accessory.action.ATTACH";

        private AttachCallback callback;
        private IntentFilter filter;

        public AttachReceiver(AttachCallback callback) {
            this.callback = callback;

            filter = new IntentFilter();
            filter.addAction(ACTION_ATTACH);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_ATTACH)) {
                // Try to open the accessory.
                callback.onAttached();
            }
        }
    }

    /**
     * Owns the open descriptor and starts one reader thread per opened descriptor. The lock guards
     * the descriptor between the handler thread and reader threads, and each reader remembers its
     * own descriptor so it can tell whether it is still current.
     */
    private static class AccessoryReader implements UsbHandler.AccessoryCallback {
        private final Object lock = new Object();
        private ParcelFileDescriptor descriptor;
        private Transport analyzer;
        private ConnectionListener listener;

        /**
         * Captures the descriptor under the lock and builds both streams on the same file
         * descriptor; if onClosed cleared it first, the thread exits without touching the
         * transport.
         */
        private Runnable readerRunnable = new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor opened;
                FileInputStream input;
                FileOutputStream output;
                synchronized (lock) {
                    if (descriptor == null) {
                        return;
                    }
                    opened = descriptor;
                    input = new FileInputStream(descriptor.getFileDescriptor());
                    output = new FileOutputStream(descriptor.getFileDescriptor());
                }

                // setOutput starts the transport's pool and dispatchers, so it has to come before
                // the listener sends any request.
                analyzer.setOutput(output);
                // Connected once requests can be written: the listeners send their first ones at once.
                if (listener != null) {
                    listener.onConnected();
                }
                try {
                    // Each pass hands the same stream to the transport again; the loop has no
                    // other exit and ends only when a call throws IOException, as when nativeClose
                    // closes the descriptor.
                    while (true) {
                        analyzer.setInput(input);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A reader whose descriptor was replaced leaves the transport to the newer reader.
                    synchronized (lock) {
                        if (descriptor == opened || descriptor == null) {
                            analyzer.close();
                        }
                    }
                }
            }
        };

        public AccessoryReader(Transport analyzer) {
            this.analyzer = analyzer;
        }

        public void setListener(ConnectionListener listener) {
            this.listener = listener;

        }

        @Override
        public void onOpened(ParcelFileDescriptor descriptor) {
            // Runs on the handler thread; closing the previous descriptor makes its reader's
            // stream fail so that thread winds down.
            if (this.descriptor != null) {
                nativeClose(this.descriptor);
            }
            // An earlier reader may still hold the transport: closed here, so the new reader sets it up.
            analyzer.close();
            synchronized (lock) {
                this.descriptor = descriptor;
            }

            // A new thread per descriptor; the shared runnable picks up the current descriptor
            // under the lock when it starts.
            new Thread(readerRunnable).start();
        }

        @Override
        public void onClosed() {
            // Acts only while a descriptor is held, so a second close or a repeated disconnect
            // state notifies the listener once.
            if (this.descriptor != null) {
                // Ends the reader's stream; its finally closes the transport whether it still sees
                // this descriptor or already sees null.
                nativeClose(this.descriptor);
                synchronized (lock) {
                    this.descriptor = null;
                }
                if (this.listener != null) {
                    this.listener.onDisconnected();
                }
            }
        }
    }

    /**
     * Serializes USB work on the monitor's looper: the public methods only enqueue messages, and
     * handleMessage turns each into an open, permission bookkeeping or a disconnect.
     * permissionRequested keeps at most one permission request outstanding until it is answered or
     * an open succeeds.
     */
    private static class UsbHandler extends Handler {
        public interface AccessoryCallback {
            void onOpened(ParcelFileDescriptor descriptor);

            void onClosed();
        }

        public static final String ACTION_USB_PERMISSION = "com.fentarel.usb.accessory.action.REQUEST_PERMISSION";
        private static final int OPEN_MSG = 1;
        private static final int ATTACH_MSG = 2;
        private static final int CLOSE_MSG = 3;
        private static final int DETACH_MSG = 4;
        private static final int USB_MSG = 5;

        private UsbManager usbManager;
        private boolean permissionRequested;
        private PendingIntent permissionIntent;
        private AccessoryCallback callback;

        public UsbHandler(Context context, Looper looper, AccessoryCallback callback) {
            super(looper);

            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            this.callback = callback;
            permissionRequested = false;
            // Wraps the permission action so the system's reply reaches UsbStateReceiver, which is
            // registered for it.
            permissionIntent =
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }

        public void requestOpen() {
            sendEmptyMessage(OPEN_MSG);
        }

        public void postAttached(UsbAccessory accessory) {
            Message message = obtainMessage();
            message.what = ATTACH_MSG;
            message.obj = accessory;
            message.sendToTarget();
        }

        public void requestDisconnect() {
            sendEmptyMessage(CLOSE_MSG);
        }

        public void postUsbState(Bundle extras) {
            Message message = obtainMessage();
            message.what = USB_MSG;
            message.obj = extras;
            message.sendToTarget();
        }

        public void postDetached(UsbAccessory accessory) {
            Message message = obtainMessage();
            message.what = DETACH_MSG;
            message.obj = accessory;
            message.sendToTarget();
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ATTACH_MSG: {
                    openAccessory((UsbAccessory) message.obj);
                    break;
                }
                // A refused permission only clears the pending flag so the next open attempt may
                // ask again; nothing is closed.
                case DETACH_MSG: {
                    clearPermissionRequest();
                    break;
                }
                case OPEN_MSG: {
                    openFirstAccessory();
                    break;
                }
                case CLOSE_MSG: {
                    notifyDisconnected();
                    break;
                }
                case USB_MSG: {
                    handleUsbState((Bundle) message.obj);
                    break;
                }
                default: {
                    super.handleMessage(message);
                }
            }
        }

        /**
         * Only the first accessory in the list is tried; a null or empty list leaves nothing to
         * do.
         */
        private void openFirstAccessory() {
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (accessories != null && accessories.length > 0) {
                openAccessory(accessories[0]);
            }
        }

        private void openAccessory(UsbAccessory accessory) {
            if (accessory == null) {
                return;
            }

            // Without permission the request goes out once and opening waits for the reply, which
            // comes back as ATTACH_MSG when granted.
            if (!usbManager.hasPermission(accessory)) {
                if (!permissionRequested) {
                    usbManager.requestPermission(accessory, permissionIntent);
                    permissionRequested = true;
                }
                return;
            }
            // A null descriptor means the open failed; the attempt is dropped until another open
            // request arrives.
            ParcelFileDescriptor descriptor = usbManager.openAccessory(accessory);
            if (descriptor == null) {
                return;
            }
            if (callback != null) {
                // call back
                callback.onOpened(descriptor);
            } else {
                // close connection
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
            // Cleared after an open so a later accessory without permission can prompt again.
            permissionRequested = false;
        }

        private void notifyDisconnected() {
            if (this.callback != null) {
                callback.onClosed();
            }
        }

        private void handleUsbState(@Nullable Bundle extras) {
            if (extras == null) {
                return;
            }

            // A bundle lacking the connected key reads as false and is also taken as a disconnect.
            if (!extras.getBoolean("connected")) {
                notifyDisconnected();
            }
        }

        private void clearPermissionRequest() {
            permissionRequested = false;
        }
    }

    /**
     * Field initializers run before this body, so usbCallback and accessoryCallback declared below
     * are already set when the receivers are built.
     */
    public AOAMonitor(Context context, Transport analyzer) {
        this.context = context;

        // Handler messages run on this thread, so permission checks and opening happen off the
        // caller's thread.
        HandlerThread thread = new HandlerThread("AOAMonitorThread");
        thread.start();
        looper = thread.getLooper();

        usbReceiver = new UsbStateReceiver(usbCallback);
        attachReceiver = new AttachReceiver(accessoryCallback);
        accessoryReader = new AccessoryReader(analyzer);

        // The reader is the handler's accessory callback, so opened descriptors and close events
        // reach it on the handler thread.
        usbHandler = new UsbHandler(context, looper, accessoryReader);
    }

    private UsbStateReceiver usbReceiver;

    /**
     * Forwards each receiver event as a handler message; usbHandler is assigned at the end of the
     * constructor, and these run only after start registers the receiver.
     */
    private UsbStateReceiver.UsbCallback usbCallback = new UsbStateReceiver.UsbCallback() {
        @Override
        public void onAccessoryDetached(UsbAccessory accessory) {
            usbHandler.postDetached(accessory);
        }

        @Override
        public void onUsbState(@Nullable Bundle extras) {
            usbHandler.postUsbState(extras);
        }

        @Override
        public void onAccessoryAttached(UsbAccessory accessory) {
            usbHandler.postAttached(accessory);
        }
    };


    private AttachReceiver attachReceiver;

    /**
     * The attach broadcast retries opening the first listed accessory.
     */
    private AttachReceiver.AttachCallback accessoryCallback = new AttachReceiver.AttachCallback() {
        @Override
        public void onAttached() {
            usbHandler.requestOpen();
        }
    };

    private Context context;


    /**
     * Set before start so the first connection is reported; the reader thread reads the listener
     * without locking.
     */
    public void setListener(ConnectionListener listener) {
        this.accessoryReader.setListener(listener);
    }

    public void start() {
        // The USB receiver is registered on the context because its actions come from the system;
        // the attach receiver is local, so only in-app broadcasts reach it.
        context.registerReceiver(usbReceiver, usbReceiver.filter);
        LocalBroadcastManager.getInstance(context).registerReceiver(attachReceiver, attachReceiver.filter);

        // Opens an accessory that is already attached without waiting for a broadcast.
        usbHandler.requestOpen();
    }

    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(attachReceiver);
        context.unregisterReceiver(usbReceiver);
        // Unregistering first stops new events; the CLOSE_MSG then closes the descriptor on the
        // handler thread, after any messages already queued.
        usbHandler.requestDisconnect();
    }

    // In Java, in place of the rcservice library: closing the accessory's descriptor ends the
    // reader's stream.
    private static void nativeClose(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
