/*
 * Sends encoded commands over a Connection and matches replies back to their ResponseHandlers by
 * command code. send registers the handler in a per-code FIFO before delivering. onData parses
 * incoming bytes into a Task, pops the oldest handler for that code and runs the task on the pool.
 * A once-per-second loop started by start fires onTimeout for handlers that have waited too long.
 * All three paths share pendingRequests and commandsByKey under one ReentrantLock. start must run
 * before data arrives, since onData and the timeout loop submit work to executor.
 */
package com.fentarel.droneservice.dispatch;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.connection.Connection;
import com.fentarel.droneservice.connection.DataListener;
import com.fentarel.droneservice.protocol.Protocol;
import com.fentarel.droneservice.support.RcLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 请求分发服务:发送命令,登记等待响应的处理器,分发接收到的响应并处理超时
 */
public class RequestDispatcher implements DataListener {
    // 并发锁
    private ReentrantLock lock = new ReentrantLock();

    // 指示是否启动了分发服务
    private boolean running = false;

    // 指示是否处于超时监听循环
    private boolean looping = false;

    // 保存命令的发送队列单以便管理命令的发送
    private SparseArray<LinkedList<ResponseHandler>> pendingRequests = new SparseArray<LinkedList<ResponseHandler>>(30);
    /**
     * Holds one Command per code, the first one registered for it. onData hands this command every
     * reply for that code until the mapping is cleared, so later commands with the same code share
     * it.
     */
    private SparseArray<Command> commandsByKey = new SparseArray<Command>(30);
    /**
     * Scratch list reused by expireTimeouts under the lock and cleared at the start of each pass.
     */
    private ArrayList<Integer> expiredKeys = new ArrayList<Integer>(30);
    /**
     * Holds, during the scan of one key, the handlers not yet timed out, so they can be put back
     * in their original order.
     */
    private LinkedList<ResponseHandler> keptHandlers = new LinkedList<ResponseHandler>();

    // 发送线程池
    private ExecutorService executor;

    // 底层连接
    private Connection transport;
    /**
     * Used only by send for encoding; onData parses with the protocol fetched from DroneClient
     * instead.
     */
    private Protocol protocol;

    /**
     * 构造分发服务
     */
    public RequestDispatcher(Connection transport, Protocol protocol) {
        this.transport = transport;
        this.protocol = protocol;
    }

    /**
     * 启动分发线程池并启动超时处理循环
     */
    public void start() {
        // 同步启动
        if (running || looping) {
            return;
        }

        lock.lock();
        try {
            // Rechecked under the lock so two concurrent callers cannot both build a pool and a
            // loop.
            if (running || looping) {
                return;
            }

            // 初始化发送线程池,将核心线程数置为2, 最多为100个线程
            // 池内闲置线程保持时长为 30 秒
            if (executor != null && !executor.isShutdown()) {
                // Drops a pool left over from an earlier start that was not shut down,
                // interrupting its threads.
                executor.shutdownNow();
            }

            // PS: 此线程池可能存在任务拒绝，需要从日志中去查找
            executor = new ThreadPoolExecutor(2, 100, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

                private final AtomicInteger threadCount = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "T-pool-DispatchService-" + threadCount.getAndIncrement());
                }
            }, new RejectedExecutionHandler() {

                // With a SynchronousQueue nothing is buffered: each task goes to an idle thread or
                // to a new one, up to 100. Past that the task is only logged here and dropped, so
                // a rejected TimeoutTask or response never runs.
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Log.e("DispatchService", "Thread-pool \"T-pool-DispatchService\" rejectedExecution");
                }
            });

            // 启动超时监听循环,每秒中醒来一次以检查并清理队列
            running = true;
            // The loop occupies one pool thread for as long as running is true. It sleeps first,
            // so the first expiry check happens about one second after start.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    looping = true;
                    while (running) {
                        SystemClock.sleep(1000);
                        expireTimeouts();
                    }
                    // start refuses to run while looping is still true, so a start right after
                    // stop has no effect until this thread wakes from its sleep and reaches here.
                    looping = false;
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * 停止超时监听循环
     */
    public void stop() {
        if (!running) {
            return;
        }

        lock.lock();
        try {
            if (!running) {
                return;
            }
            // Only ends the loop after its current sleep; the executor and any waiting handlers
            // are left as they are.
            running = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 检查并计算超时逻辑
     * 1. 超过等待时长的处理器交给线程池执行超时处理
     * 2. 其余处理器继续等待
     */
    private final void expireTimeouts() {
        lock.lock();
        try {
            expiredKeys.clear();
            keptHandlers.clear();
            long now = System.currentTimeMillis();
            for (int i = 0; i < pendingRequests.size(); i++) {
                int key = pendingRequests.keyAt(i);
                LinkedList<ResponseHandler> handlers = pendingRequests.valueAt(i);

                // 没有等待队列的 key 直接标记清理
                if (handlers == null) {
                    expiredKeys.add(key);
                    continue;
                }

                // 筛选并标记需要退出等待的命令序列
                while (handlers.size() > 0) {
                    ResponseHandler handler = handlers.removeFirst();
                    // The comparison is strictly greater. With sentAt 10000 and the default 5000
                    // timeout, the handler expires at now 15001, not at 15000. Each expired
                    // handler gets its onTimeout on a pool thread, submitted while the lock is
                    // still held.
                    if ((now - handler.sentAt) > handler.getTimeout()) {
                        executor.execute(new TimeoutTask(key, handler));
                    } else {
                        keptHandlers.addLast(handler);
                    }
                }

                // 无等待者的 key 标记清理,其余放回队列继续等待
                if (keptHandlers.size() == 0) {
                    // Only the command mapping is removed for such keys; the emptied list stays in
                    // pendingRequests and later sends append to it.
                    expiredKeys.add(key);
                } else {
                    for (ResponseHandler handler : keptHandlers) {
                        handlers.addLast(handler);
                    }
                    keptHandlers.clear();
                }
            }
            for (int key : expiredKeys) {
                commandsByKey.remove(key);
            }
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onData(byte[] buf, int offset, int length) {

        try {
        	// Rejects a null buffer or a range that does not fit, for example offset 4 with length
        	// 10 in a 12-byte buffer.
        	if(buf == null || length <= 0 || offset < 0 || buf.length < (offset +length))return;
            Protocol protocol = DroneClient.getInstance().getProtocol();
            if(protocol == null)return;

            // 解析出响应包
            Task response = protocol.parse(buf, offset, length);
            if (response == null) {
                return;
            }
            // id 为 -1 的返回包不需要匹配命令
            int key = response.getId();
            // Tasks whose getId returns -1, such as ListenerNotifier, skip matching and run on the
            // pool directly.
            if (key != -1) {

                // 从命令发送队列中寻找第一个可等待当前响应包的命令序列
                ResponseHandler handler = null;
                Command command = null;
                lock.lock();
                try {
                    command = commandsByKey.get(key);
                    LinkedList<ResponseHandler> handlers = pendingRequests.get(key);
                    if (handlers != null && handlers.size() > 0) {
                        // Handlers are taken oldest first, so the n-th reply parsed for a code
                        // goes to the n-th handler still waiting on it.
                        handler = handlers.removeFirst();
                    }
                    // Once the last waiter is taken, the command mapping goes too, and a later
                    // send registers its own command.
                    if (handlers == null || handlers.size() == 0) {
                        commandsByKey.remove(key);
                    }
                } catch (Exception e) {
                    RcLog.debug("dispatchService.onReceive", e);
                } finally {
                    lock.unlock();
                }

                // 退出条件
                // 1. 没有等待当前返回包的处理器
                // 2. 没有与当前返回包对应的命令
                if (handler == null || command == null) {
                    return;
                }

                // 分发并响应返回
                boolean isRelatedResponse = command.checkResponse(response, handler);
                if (isRelatedResponse) {
                    // The parsed Task itself is what runs on the pool.
                    executor.execute(response);
                }
            } else {

                // 返回包无序列号,直接响应
                executor.execute(response);
            }
        } catch (Exception ex) {
            RcLog.error(String.format("receive data buf 2 response error:%s", ex.getMessage()));
        }
    }

    /**
     * 执行请求,注意:
     * 对于需要返回的命令,先将其处理器加入等待队列,然后调用传输层的接口去执行具体的发送操作,
     * 其中队列的作用是便于控制数据的超时响应
     * 
     * @param command
     *            需要发送的命令
     * @param handler
     *            发送命令后的后续处理
     */
    public void send(Command command, ResponseHandler<?> handler) {
        // Without a protocol nothing is encoded, registered or delivered.
        if(protocol == null)return;
        int key = command.getCommandCode();
        byte[] data = protocol.encode(command);
        // 此命令需要返回
        if (command.requiresReply() && handler!= null) {
            // sentAt is the timeout loop's reference point, and it is set before the handler
            // becomes visible to that loop.
            handler.sentAt = System.currentTimeMillis();
            lock.lock();
            try {
                LinkedList<ResponseHandler> requestList = pendingRequests.get(key);
                Command cmd = commandsByKey.get(key);
                if (cmd == null) {
                    commandsByKey.put(key, command);
                }
                if (requestList == null) {
                    requestList = new LinkedList<ResponseHandler>();
                    pendingRequests.put(key, requestList);
                }
                // Registration happens before deliver, so a reply that arrives immediately already
                // finds its handler.
                requestList.addLast(handler);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        // 即刻向指定目的地发送数据
        transport.deliver(command.getDestination(), data);
    }

    /**
     * 命令响应超时后处理器
     *
     */
    private static final class TimeoutTask implements Runnable {
        private int key;
        private ResponseHandler handler;

        private TimeoutTask(int key, ResponseHandler handler) {
            this.key = key;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // Runs on a pool thread; an exception from onTimeout is logged together with the
                // command code and does not reach the timeout loop.
                handler.onTimeout();
            } catch (Exception ex) {
                RcLog.error(String.format("TimeOutHandler(id: %d ) error:%s", key, ex.getMessage()));
            }
        }
    }
}
