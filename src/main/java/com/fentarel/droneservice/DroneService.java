/*
 * Android bound service that owns the link to the remote controller: onCreate picks an ADB or AOA
 * transport, starts a RequestDispatcher over it with the client's protocol, and routes incoming
 * packets back into that dispatcher. ServiceBinder is the API callers use; command sends are
 * posted to a background HandlerThread, while raw writes and listener registration act on the
 * transport or registries directly. A per-action-id listener registry and a queue of connection
 * listeners are shared state that the binder fills and onDestroy empties. The transport is opened
 * and closed through connect and disconnect, which DroneClient calls on bind and unbind.
 */
package com.fentarel.droneservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.SparseArray;

import com.fentarel.droneservice.connection.AdbConnection;
import com.fentarel.droneservice.connection.AoaConnection;
import com.fentarel.droneservice.connection.Connection;
import com.fentarel.droneservice.connection.DataListener;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.dispatch.RequestDispatcher;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.protocol.Protocol;
import com.fentarel.droneservice.protocol.analysis.AbstractAnalyzer;
import com.fentarel.droneservice.protocol.analysis.Request;
import com.fentarel.droneservice.support.RcLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DroneService extends Service {

    /**
     * One binder per service, handed to every client and also set as the protocol's listener.
     */
    private final ServiceBinder binder = new ServiceBinder();

    private Connection transport;
    private RequestDispatcher dataLink;
    private Handler handler;

    /**
     * Keyed by action id; each value is an insertion-ordered list that getCallbacks hands out
     * directly.
     */
    private SparseArray<List<Listener<?>>> listeners;
    /**
     * The single listener given to the transport; it updates connected and fans each event out to
     * connectionListeners.
     */
    private ConnectionListener connectionListener;
    private ConcurrentLinkedQueue<ConnectionListener> connectionListeners;

    private boolean connected = false;


    /**
     * Static and read only in onCreate: true selects AdbConnection, false AoaConnection.
     */
    private static boolean useSimulator = false;


    public class ServiceBinder extends Binder {
        public void connect(Context context) {
            DroneService.this.connect(context);
        }

        public void disconnect(Context context) {
            DroneService.this.disconnect(context);
        }

        public void sendRequest(final Command command, final ResponseHandler handler) {
            // Posting to the background handler keeps dispatcher sends off the caller's thread and
            // runs them one at a time in post order.
            DroneService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    dataLink.send(command, handler);
                }
            });
        }

        /**
         * Null listeners are ignored; an id with no list gets a new one, and adding the same
         * listener twice stores it twice.
         */
        public final void addCallback(int actionId, Listener<?> listener) {
            if (listener == null) {
                return;
            }
            List<Listener<?>> list = DroneService.this.listeners.get(actionId);
            if (list == null) {
                list = new LinkedList<>();
                DroneService.this.listeners.put(actionId, list);
            }
            list.add(listener);
        }

        /**
         * Removes one occurrence; an id with no list leaves everything unchanged.
         */
        public final void removeCallback(int actionId, Listener<?> listener) {
            if (listener == null) {
                return;
            }
            List<Listener<?>> list = DroneService.this.listeners.get(actionId);
            if (list != null) {
                list.remove(listener);
            }
        }

        public boolean isConnected() {
            return DroneService.this.connected;
        }

        public void addConnectionListener(ConnectionListener listener) {
            if (listener == null) {
                return;
            }
            // No duplicate check, so a listener added twice is notified twice.
            DroneService.this.connectionListeners.add(listener);
        }

        /**
         * Registers the request itself as a listener on the transport; a null request or missing
         * transport does nothing.
         */
        public void sendMessage(Request request) {
            if (DroneService.this.transport != null && request != null) {
                DroneService.this.transport.addListener(request);
            }
        }

        /**
         * Removes the transport channel whose id is the request's id; no bytes are written here.
         */
        public void sendRaw(Request request) {
            if (DroneService.this.transport != null && request != null) {
                DroneService.this.transport.removeChannel(request.getId());
            }
        }

        public void cancelRequests(int channelId) {
            if (DroneService.this.transport != null) {
                DroneService.this.transport.removeChannel(channelId);
            }
        }

        /**
         * Returns -1 without a transport, else the transport's result.
         */
        public int writeBytes(int requestTag, byte[] bytes) {
            if (DroneService.this.transport != null) {
                return DroneService.this.transport.send(requestTag, bytes);
            }
            return -1;
        }

        public int writeRange(int requestTag, byte[] bytes, int offset, int length) {
            if (DroneService.this.transport != null) {
                return DroneService.this.transport.sendRange(requestTag, bytes, offset, length);
            }
            return -1;
        }

        public void writeAsync(int requestTag, byte[] bytes) {
            if (DroneService.this.transport != null) {
                DroneService.this.transport.deliver(requestTag, bytes);
            }
        }


        /**
         * Returns the live list, or null for an id never registered.
         */
        public List<Listener<?>> getCallbacks(int actionId) {
            return DroneService.this.listeners.get(actionId);
        }
    }


    private void initListeners() {

        this.listeners = new SparseArray<List<Listener<?>>>(10);
        // Ids 18, 34 and 50 get lists up front, so getCallbacks returns an empty list rather than
        // null for them.
        this.listeners.put(18, new LinkedList<Listener<?>>());
        this.listeners.put(34, new LinkedList<Listener<?>>());
        this.listeners.put(50, new LinkedList<Listener<?>>());

        // A concurrent queue lets listeners be added while an event is being fanned out.
        this.connectionListeners = new ConcurrentLinkedQueue();
        this.connectionListener = new ConnectionListener() {
            public void onConnected() {
                RcLog.debug("onConnected");
                // The flag is set before notifying, so listeners calling isConnected see true.
                DroneService.this.connected = true;
                Iterator iterator = DroneService.this.connectionListeners.iterator();

                while (iterator.hasNext()) {
                    ConnectionListener cl = (ConnectionListener) iterator.next();
                    cl.onConnected();
                }

            }

            public void onDisconnected() {

                // Listeners are notified while connected is still true; it turns false only after
                // all of them return.
                Iterator iterator = DroneService.this.connectionListeners.iterator();

                while (iterator.hasNext()) {
                    ConnectionListener cl = (ConnectionListener) iterator.next();
                    cl.onDisconnected();
                }
                //设置为未连接
                DroneService.this.connected = false;
                RcLog.debug("onDisconnected");
            }
        };
    }

    private void startReceiving(Connection connection, final DataListener listener) {
        int version = -1;
        final Protocol protocol = DroneClient.getInstance().getProtocol();
        if (protocol == null) {
            version = -1;
        } else {
            version = protocol.getVersion();
        }
        // Without a protocol, or with a version of 0 or less, no response handler is registered
        // and incoming packets never reach the listener; for example a missing protocol leaves
        // version at -1 and returns here.
        if (version <= 0)
            return;

        // The handler is built with the protocol version and passes each packet's data, read
        // length and data length to the DataListener, which here is the dispatcher.
        connection.addListener(new Request.Response(version) {

            @Override
            public void handle(AbstractAnalyzer.Packet packet) {

                if (listener != null) {
                    listener.onData(packet.getData(), packet.getReadLength(), packet.getDataLength());
                }

            }

            @Override
            public int getId() {
                return super.id;
            }

            @Override
            public void onError(Throwable t) {
            }
        });


    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The registries must exist before the binder is used, so they are built first.
        initListeners();


        HandlerThread handlerThread = new HandlerThread("service-background-thread");
        handlerThread.start();
        // Handler on the background looper; it runs the work posted by sendRequest.
        handler = new Handler(handlerThread.getLooper());
        if (useSimulator) {
            transport = new AdbConnection();
        } else {
            transport = new AoaConnection(this);
        }

        // Needs DroneClient.setProtocol to have been called before binding, because the protocol
        // is dereferenced here.
        final Protocol protocol = DroneClient.getInstance().getProtocol();
        protocol.setListener(binder);

        // The dispatcher writes through the transport and is started before the receive path is
        // wired to it.
        dataLink = new RequestDispatcher(transport, protocol);
        dataLink.start();

        startReceiving(transport, dataLink);

    }


    public void connect(Context context) {
        // The context argument is not used; the transport is opened with null and the shared
        // connection listener.
        this.transport.open(null, this.connectionListener);
    }

    public void disconnect(Context context) {
        this.transport.close();

    }

    @Override
    public void onDestroy() {

        // The dispatcher is stopped first, then pending posts are dropped and the background
        // looper quits so its thread can end.
        dataLink.stop();
        dataLink = null;

        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();


        // Each list is emptied before the array is cleared, so a list already handed out by
        // getCallbacks is left empty too.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.valueAt(i).clear();
        }
        listeners.clear();
        connectionListeners.clear();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
