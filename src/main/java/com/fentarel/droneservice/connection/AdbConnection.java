package com.fentarel.droneservice.connection;

import com.fentarel.droneservice.ConnectionListener;
import com.fentarel.droneservice.support.RcLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The simulator link: the same channel frames over a TCP socket on this device's loopback port
 * (reached from a computer through "adb forward"). Used only when DroneService.useSimulator is set.
 */
public class AdbConnection extends FramedConnection {
    public static final int PORT = 11108;

    private volatile ServerSocket server;

    @Override
    public void open(Object context, final ConnectionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
                    while (!server.isClosed()) {
                        Socket socket = server.accept();
                        analyzer.setOutput(socket.getOutputStream());
                        if (listener != null) {
                            listener.onConnected();
                        }
                        InputStream input = socket.getInputStream();
                        try {
                            while (true) {
                                analyzer.setInput(input);
                            }
                        } catch (IOException e) {
                            RcLog.debug("simulator link closed");
                        } finally {
                            analyzer.close();
                            socket.close();
                            if (listener != null) {
                                listener.onDisconnected();
                            }
                        }
                    }
                } catch (IOException e) {
                    RcLog.debug("simulator server closed");
                }
            }
        }, "AdbConnection").start();
    }

    @Override
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        analyzer.close();
    }
}
