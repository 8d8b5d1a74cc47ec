/*
 * Gives app code one process-wide handle to DroneService: it binds the service, and once the
 * binder arrives it opens the transport and signals the ReadyListener. Every other call forwards
 * to the binder, and does nothing or returns -1 or false while no binder is held, so callers
 * should wait for onReady. The service reads the protocol stored here when it is created, so
 * setProtocol must come before bind.
 */
package com.fentarel.droneservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.protocol.Protocol;
import com.fentarel.droneservice.protocol.analysis.Request;

public class DroneClient {
    private static DroneClient instance;
    private Protocol protocol;

    private Context context;
    private DroneService.ServiceBinder service = null;
    /**
     * True from onServiceConnected until unbind or onServiceDisconnected; unbind calls
     * unbindService only while it is set.
     */
    protected boolean bound = false;
    private ReadyListener listener;

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bound = true;
            DroneClient.this.service = (DroneService.ServiceBinder) service;

            // The transport is opened as soon as the binder arrives, before the ready listener
            // runs, so onReady does not mean the link is already up.
            DroneClient.this.service.connect(context);

            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the binder stays in the service field, so forwarding calls
            // still reach it until unbind.
            bound = false;
        }
    };

    private DroneClient() {
        instance = this;
    }

    public void bind(Context context, ReadyListener listener) {
        // A set context marks a bind already made; later calls are ignored until unbind clears it,
        // so the first listener passed in is the one used.
        if (this.context != null) {
            return;
        }
        this.bound = false;
        this.context = context;
        this.listener = listener;
        // Binding is asynchronous: the service field stays null, and all forwarding methods do
        // nothing, until onServiceConnected runs.
        context.bindService(new Intent(context, DroneService.class), connection, 1);
    }

    /**
     * Closes the transport before releasing the binding, then clears the fields so bind can run
     * again.
     */
    public void unbind() {
        if (service != null) {
            service.disconnect(context);
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        this.listener = null;
        this.service = null;
        this.context = null;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public static DroneClient getInstance() {

        // Double-checked creation under the class lock, so concurrent first calls build a single
        // client.
        if (instance == null) {
            synchronized (DroneClient.class) {
                if (instance == null) {
                    instance = new DroneClient();
                }

            }
        }
        return instance;
    }

    public interface ReadyListener {
        void onReady();
    }

    public void addStatusCallback(Listener<HardwareEvent> callback) {
        // Status listeners use action id 18, one of the ids for which the service creates a list
        // up front.
        addCallback(18, callback);
    }

    public void removeStatusCallback(Listener<HardwareEvent> callback) {
        removeCallback(18, callback);
    }

    /**
     * Registrations made before the service is bound are dropped, not queued.
     */
    public void addCallback(int actionId, Listener<?> callback) {

        if (this.service != null) {
            this.service.addCallback(actionId, callback);
        }

    }

    public void removeCallback(int actionId, Listener<?> callback) {
        if (this.service != null) {
            this.service.removeCallback(actionId, callback);
        }
    }

    public boolean isConnected() {
        return this.service != null ? this.service.isConnected() : false;
    }

    /**
     * Returns false when not yet bound, telling the caller the listener was not stored.
     */
    public boolean addConnectionListener(ConnectionListener listener) {
        if (this.service != null) {
            this.service.addConnectionListener(listener);
            return true;
        } else {
            return false;
        }
    }

    public int writeBytes(int requestTag, byte[] bytes) {
        // -1 means no binder; otherwise the transport's own return value is passed through.
        return this.service != null ? this.service.writeBytes(requestTag, bytes) : -1;
    }

    public int writeRange(int requestTag, byte[] bytes, int offset, int length) {
        return this.service != null ? this.service.writeRange(requestTag, bytes, offset, length) : -1;
    }

    public void writeAsync(int requestTag, byte[] bytes) {
        if (this.service != null) {
            this.service.writeAsync(requestTag, bytes);
        }

    }

    public void sendRequest(Command command, ResponseHandler handler) {
        if (this.service != null) {
            this.service.sendRequest(command, handler);
        }

    }

    public void sendMessage(Request request) {
        if (this.service != null) {
            this.service.sendMessage(request);
        }
    }

    public void sendRaw(Request request) {
        if (this.service != null) {
            this.service.sendRaw(request);
        }
    }


}
