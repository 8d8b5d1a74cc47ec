/*
 * Base transport that sends framed packets on a stream and routes incoming packets to
 * per-message-id handlers. setOutput switches it to running, builds a fresh thread pool and starts
 * one Dispatcher thread per registered Request. close stops them, closes the streams and shuts the
 * pool down. Sends run as SendTask jobs on the pool, each writing an eight-byte header and then
 * the payload under one shared lock. Subclasses take packets from a small reuse pool, fill them
 * and hand them to the Dispatcher for their id; packets return to the pool after handling.
 */
package com.fentarel.droneservice.protocol.analysis;

import android.util.Log;
import android.util.SparseArray;

import com.fentarel.droneservice.bytes.ChecksumUtils;
import com.fentarel.droneservice.support.RcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAnalyzer implements Transport {

    /**
     * Shared by all instances; only its low byte goes into each header, and it is incremented
     * under SendTask's header lock.
     */
    private static long sequence = 0;

    private ErrorListener errorListener;

    /**
     * Guards the streams, the executor, the dispatcher map and changes to running; a zero-length
     * array serves only as a monitor.
     */
    private byte[] lock = new byte[0];

    private InputStream input;

    private OutputStream output;

    /**
     * Volatile so the quick checks outside the lock and LoopTask's loop condition see changes made
     * under the lock.
     */
    private volatile boolean running = false;

    private ExecutorService executor;
    /**
     * Keyed by message id, with at most one Dispatcher per id.
     */
    private SparseArray<Dispatcher> dispatchers;
    /**
     * Holds at most 30 idle packets; 20 are made up front, and extras made on demand are kept only
     * while there is room.
     */
    private LinkedBlockingQueue<Packet> packetPool;

    public AbstractAnalyzer() {
        this.dispatchers = new SparseArray<>(20);
        this.packetPool = new LinkedBlockingQueue<>(30);
        for (int i = 0; i < 20; ++i) {
            packetPool.offer(new Packet(packetPool));
        }
    }

    protected void onStarted() {
    }

    public abstract void onStopped();

    protected final Dispatcher getDispatcher(int msgId) {
        return this.dispatchers.get(msgId);
    }

    protected final Packet obtainPacket() {
        Packet packet;
        try {
            // poll does not block: an empty pool yields null, and a new packet tied to the same
            // pool is made.
            packet = packetPool.poll();
        } catch (Exception e) {
            packet = null;
        }
        if (packet == null) {
            packet = new Packet(packetPool);
        }
        return packet;
    }

    /**
     * Repeats the task on a pool thread while running; the executor exists only between setOutput
     * and close, so this must be called in that window.
     */
    protected void runLoop(Runnable task) {
        this.executor.execute(new LoopTask(this, task));
    }

    @Override
    public final void setOutput(OutputStream os) {
        // A second call while running keeps the first output; close must run before a new output
        // is accepted.
        if (running) {
            return;
        }
        synchronized (this.lock) {
            if (running) {
                return;
            }
            running = true;
            output = os;
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }

            // At least 6 threads and up to 200, with idle extras dropped after 30 seconds. The
            // SynchronousQueue stores nothing, so each task needs a free or new thread, and a task
            // arriving while 200 are busy is rejected. Each running dispatcher holds one thread.
            executor =
                    new ThreadPoolExecutor(6, 200, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                            new ThreadFactory() {
                                private final AtomicInteger counter = new AtomicInteger(1);

                                @Override
                                public Thread newThread(Runnable r) {
                                    return new Thread(r, "T-pool-Analysis-" + counter.getAndIncrement());
                                }
                            }, new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            Log.e("Analysis", "Thread-pool \"T-pool-Analysis\" rejectedExecution");
                            // A request rejected as close shuts the pool down would never run, so
                            // its caller's get() ends now instead of waiting for good.
                            if (r instanceof Future) {
                                ((Future<?>) r).cancel(false);
                            }
                        }
                    });
            // Requests registered while stopped get their dispatcher threads only now.
            for (int i = 0; i < dispatchers.size(); ++i) {
                int key = dispatchers.keyAt(i);
                Dispatcher dispatcher = dispatchers.get(key);
                if (dispatcher != null) {
                    dispatcher.start(executor);
                }
            }
            onStarted();
        }
    }

    @Override
    public final void close() {
        if (!running) {
            return;
        }

        synchronized (this.lock) {
            if (!running) {
                return;
            }
            // running drops first so LoopTask loops and new write calls stop before the streams
            // close.
            running = false;

            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    if (null != errorListener) {
                        errorListener.onError(e);
                    }
                }
            }

            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    if (null != errorListener) {
                        errorListener.onError(e);
                    }
                }
            }
            input = null;
            output = null;
            // Dispatchers stay in the map after stopping, so the next setOutput restarts them.
            for (int i = 0; i < dispatchers.size(); ++i) {
                int key = dispatchers.keyAt(i);
                Dispatcher dispatcher = dispatchers.get(key);
                if (null != dispatcher) {
                    dispatcher.stop();
                }
            }
            // shutdownNow interrupts pool threads, including dispatchers waiting in poll.
            if (null != executor && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }

    @Override
    public final void sendRequest(Request request) {
        if (null == request) {
            return;
        }
        synchronized (this.lock) {
            int msgId = request.getId();
            RcLog.debug("Msg ID:" + msgId);
            Dispatcher dispatcher = dispatchers.get(msgId);
            if (null != dispatcher) {
                // Registering the same Request object again keeps its dispatcher; a different
                // Request for the id replaces the old one and stops it, which calls its finish.
                if (dispatcher.handler == request) {
                    return;
                }
                dispatchers.remove(msgId);
                dispatcher.stop();
            }
            dispatcher = new Dispatcher(request);
            // While stopped the dispatcher is only stored, and setOutput starts it.
            if (running) {
                dispatcher.start(executor);
            }
            dispatchers.put(msgId, dispatcher);
        }
    }

    @Override
    public final void cancel(int msgId) {
        synchronized (this.lock) {
            // An unknown id does nothing; a known one is removed and stopped.
            Dispatcher dispatcher = dispatchers.get(msgId);
            if (null != dispatcher) {
                dispatchers.remove(msgId);
                dispatcher.stop();
            }
        }
    }

    @Override
    public void onFailure(Throwable error, boolean reconnect) {
        if (null != errorListener) {
            errorListener.onError(error);
        }
        // Only failures flagged for reconnect reach the subclass's onStopped; SendTask reports its
        // errors without that flag.
        if (reconnect) {
            onStopped();
        }
    }

    @Override
    public final void sendPacket(final int msgId, byte[] data) {
        // Fire-and-forget; data must be non-null because its length is read here.
        sendAsync(msgId, data, 0, data.length);
    }

    public final void sendAsync(final int msgId, final byte[] data, int offset, int length) {

        // Dropped silently when not running, since the pool exists only between setOutput and
        // close.
        if (null != executor && !executor.isShutdown()) {
            executor.execute(new SendTask(this, msgId, data, offset, length));
        }
    }

    @Override
    public int request(int msgId, byte[] data) {
        return requestRange(msgId, data, 0, data.length);
    }

    @Override
    public int requestRange(int msgId, byte[] data, int offset, int length) {
        try {
            if (null != executor && !executor.isShutdown()) {
                // Blocks the caller until a pool thread has written the frame. Returns the payload
                // length, or -1 when not running, when the send failed, or when a rejected task
                // was cancelled and get threw.
                Future<Integer> future = executor.submit((Callable<Integer>) new SendTask(this, msgId, data, offset, length));
                return future.get();
            }
        } catch (Exception e) {
            if (null != errorListener) {
                errorListener.onError(e);
            }
        }
        return -1;
    }

    @Override
    public void write(byte[] data, int offset, int length, boolean isFlush) {
        // Nothing is written unless running with an output; failures go to the error listener
        // instead of being thrown.
        if (!running || null == output) {
            return;
        }
        try {
            output.write(data, offset, length);
            // Flushing is left to the caller, so a frame's header and payload go out with a single
            // flush.
            if (isFlush) {
                output.flush();
            }
        } catch (Exception error) {
            if (null != errorListener) {
                errorListener.onError(error);
            }
        }
    }

    /**
     * Writes one frame: an eight-byte header, then the payload range. It holds the transport only
     * weakly, so a task whose transport has been collected returns -1.
     */
    public static class SendTask implements Runnable, Callable<Integer> {

        /**
         * One header buffer reused by every task; the first two bytes stay as initialized and the
         * rest are overwritten per frame, so all access is locked.
         */
        private static final byte[] EMPTY_BUFFER = new byte[]{0x66, 0x66, 0, 0, 0, 0, 0, 0};

        private WeakReference<Transport> transportRef;
        protected int msgId;
        protected byte[] payload;
        protected int offset;
        protected int length;

        public SendTask(Transport analyzer, int msgId, byte[] payload, int offset, int length) {
            this.msgId = msgId;
            this.payload = payload;
            this.offset = offset;
            this.length = length;
            this.transportRef = new WeakReference<>(analyzer);
        }

        public int send() {
            Transport analyzer = transportRef.get();
            if (null == analyzer) {
                return -1;
            }
            // One lock across the header and payload writes keeps concurrent tasks from
            // interleaving their frames.
            synchronized (EMPTY_BUFFER) {
                try {

                    // Length and id are written little-endian in 16 bits, and higher bits are
                    // lost. For a length of 300 (0x012C), byte 2 is 0x2C and byte 3 is 0x01.
                    EMPTY_BUFFER[2] = (byte) (length & 0xFF);
                    EMPTY_BUFFER[3] = (byte) ((length & 0xFF00) >> 8);
                    EMPTY_BUFFER[4] = (byte) (msgId & 0xFF);
                    EMPTY_BUFFER[5] = (byte) ((msgId & 0xFF00) >> 8);

                    // Low byte of the shared count, wrapping from 255 back to 0.
                    EMPTY_BUFFER[6] = (byte) (sequence++);

                    // Checksum over the first seven header bytes.
                    EMPTY_BUFFER[7] = ChecksumUtils.checksum(EMPTY_BUFFER, 0, 7);

                    analyzer.write(EMPTY_BUFFER, 0, 8, false);
                    analyzer.write(payload, offset, length, true);

                    // Returned even when a write failed, because write catches and reports its own
                    // errors.
                    return length;

                } catch (Exception error) {
                    analyzer.onFailure(error, false);
                }
            }
            return -1;
        }

        @Override
        public void run() {
            send();
        }

        @Override
        public Integer call() {
            return sendForResult();
        }

        public Integer sendForResult() {
            return send();
        }
    }

    /**
     * Per-request worker: a pool thread takes packets from a bounded queue of 30, hands them to
     * the Request and then returns each to the packet pool.
     */
    public static final class Dispatcher implements Runnable {
        private final Request handler;
        private boolean running = false;
        private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<>(30);

        public Dispatcher(Request handler) {
            if (null == handler) {
                throw new NullPointerException();
            }
            this.handler = handler;
        }

        @Override
        public final void run() {
            Packet packet;
            while (running) {
                packet = null;
                try {
                    try {
                        // The five-second timeout makes the loop recheck running even when nothing
                        // arrives; an interrupt from shutdownNow also ends up here with no packet.
                        packet = queue.poll(5000, TimeUnit.MILLISECONDS);
                    } catch (Exception ignored) {
                        packet = null;
                    }
                    if (null != packet) {
                        // A packet carrying an error goes to onError instead of handle.
                        if (null != packet.error) {
                            handler.onError(packet.error);
                        } else {
                            handler.handle(packet);
                        }
                    }
                } catch (Exception error) {
                    handler.onError(error);
                } finally {
                    if (null != packet) {
                        packet.recycle();
                    }
                }
            }
            // After a stop, packets still queued are handled before the thread ends, without the
            // error check above.
            do {
                packet = queue.poll();
                if (null != packet) {
                    handler.handle(packet);
                    packet.recycle();
                } else {
                    break;
                }
            } while (true);
            queue.clear();
        }

        /**
         * The check repeated under the monitor keeps two callers from submitting the same
         * dispatcher twice.
         */
        public void start(ExecutorService executor) {
            if (running) {
                return;
            }
            synchronized (this) {
                if (running) {
                    return;
                }
                running = true;
                executor.execute(this);
            }
        }

        public void stop() {
            if (!running) {
                return;
            }
            synchronized (this) {
                if (!running) {
                    return;
                }
                running = false;
                // finish may run before the worker thread has handled the packets still queued.
                handler.finish();
            }
        }

        public void enqueue(Packet packet) {
            if (null == packet) {
                return;
            }
            // While stopped, packets are not queued. put blocks once 30 packets are waiting,
            // stalling the caller until the handler catches up.
            if (running) {
                try {
                    queue.put(packet);
                } catch (InterruptedException exception) {
                    RcLog.debug("message into Queue error :" + exception.getMessage());
                    packet.recycle();
                }
            }
        }
    }

    /**
     * Repeats its task until the analyzer stops, reading running directly, so it ends at the next
     * check after close.
     */
    protected static class LoopTask implements Runnable {

        private AbstractAnalyzer analyzer;
        private Runnable task;

        public LoopTask(AbstractAnalyzer analyzer, Runnable task) {
            this.analyzer = analyzer;
            this.task = task;
        }

        @Override
        public void run() {
            while (this.analyzer.running) {
                task.run();
            }
        }
    }

    /**
     * Reusable buffer for one incoming message: init sizes it, dispatch queues it to its
     * Dispatcher and recycle returns it to its pool. Both the pool and the dispatcher are held
     * weakly, so a packet keeps neither alive.
     */
    public static final class Packet {
        public Throwable error;
        private int msgId;
        private int dataLength;
        private byte[] data;
        private byte flags;
        private int readLength;
        private WeakReference<BlockingQueue<Packet>> poolRef;
        private WeakReference<Dispatcher> dispatcherRef;

        public Packet(BlockingQueue<Packet> pool) {
            this.poolRef = new WeakReference<>(pool);
        }

        public void recycle() {
            error = null;
            if (null != this.poolRef) {
                BlockingQueue<Packet> pool = this.poolRef.get();
                if (null != pool) {
                    try {
                        // offer returns false when the pool already holds 30, and the packet is
                        // then left to garbage collection.
                        pool.offer(this);
                    } catch (Exception error) {
                        data = null;
                    }
                }
            }
        }

        public void init(int msgId, int dataLength, byte flags) {
            this.msgId = msgId;
            this.dataLength = dataLength;
            this.flags = flags;
            // The array only grows, so data may be longer than dataLength: after a 100-byte
            // message, a 40-byte one keeps the 100-byte array.
            if (null == this.data || this.data.length < dataLength) {
                this.data = new byte[dataLength];
            }
            this.readLength = 0;
        }

        public int getReadLength() {
            return readLength;
        }

        public int getDataLength() {
            return dataLength;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Passing null unbinds the packet, and dispatch then does nothing.
         */
        public void setDispatcher(Dispatcher dispatcher) {
            if (null != dispatcher) {
                this.dispatcherRef = new WeakReference<>(dispatcher);
            } else {
                this.dispatcherRef = null;
            }
        }

        /**
         * Does nothing when no dispatcher is bound or it has been collected.
         */
        public void dispatch() {
            if (null != this.dispatcherRef) {
                Dispatcher dispatcher = this.dispatcherRef.get();
                if (null != dispatcher) {
                    dispatcher.enqueue(this);
                }
            }
        }
    }
}
