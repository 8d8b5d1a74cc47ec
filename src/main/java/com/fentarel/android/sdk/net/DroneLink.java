/*
 * Carries MAVLink frames between the app and a drone over one UDP channel. SendTask runs each
 * request on a thread pool: it builds the request, frames it with the next sequence number, queues
 * it in pendingRequests under its request key when an answer is expected, then sends it by UDP or,
 * while paused, through the PacketSender. A reader thread selects on the non-blocking channel and
 * feeds each datagram to the frame parser. sendMsg2Caller then completes the oldest queued request
 * for the frame's key and reports resultCode 200 through its Message, and passes keyless and some
 * keyed frames to dispatchMessage, which decodes fixed payload offsets into Bundles broadcast
 * inside the app. A second thread reports 80002 for requests unanswered after 3 to about 6
 * seconds; init(context) must run before the first broadcast, startListening() starts both
 * threads, and stop() ends them.
 */
package com.fentarel.android.sdk.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.sdk.R;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.command.LogStateResponse;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.drone.property.StorageInformation;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.util.ByteUtils;
import com.fentarel.android.sdk.util.FlightLogWriter;
import com.fentarel.android.sdk.util.HexLogger;
import com.fentarel.android.sdk.util.TLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Built once through getInstance(). The constructor opens and binds the channel at once, so the
 * local port is taken when the class is first used, before init() has run.
 */
public class DroneLink {
	private static final String TAG = "TL";

    /**
     * Destination port for requests. init() replaces it from saved settings, and receiveLoop
     * replaces it again whenever a datagram arrives from the drone's host, so it follows the port
     * the drone last sent from.
     */
    private int port = 14600;
    // until init() reads the factory setting (whose default is this machine)
    private String ipAddress = "127.0.0.1";

    /**
     * Only stored by setEnabled and returned by isEnabled; nothing else in this class reads it.
     */
    private boolean enabled = false;
    /**
     * While true and a sendListener is set, receiveLoop leaves the socket unread and SendTask
     * hands frames to the listener instead of the channel.
     */
    private boolean paused = false;
    /**
     * Keeps both worker loops alive. stop() clears it, and reconnect() checks it to decide between
     * handing the reset to the reader thread and starting a new thread.
     */
    private boolean running = false;
    /**
     * Gets every frame that reaches dispatchMessage while armed; stop() stops its writer.
     */
    private  TLogger recorder = TLogger.getInstance();
    /**
     * Set from the top bit of each heartbeat's base mode in dispatchMessage. While true,
     * dispatched frames are also recorded.
     */
    private boolean armed = false;
    /**
     * Each loop runs only while its thread field still points at its own thread, so stop() ends
     * both loops by nulling these fields, without interrupting either thread.
     */
    private Thread listenThread = null;
    private Thread timeoutThread = null;
    private Context context;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used only while paused: sends go through it and the socket is not read.
     */
    private PacketSender sendListener;
	/**
	 * Requests waiting for an answer, grouped by request key. Each queue is first in, first out,
	 * so the oldest request with a key takes the next matching reply. Changes are made while
	 * holding the singleton's monitor, and a queue that becomes empty is removed from the map.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<FrameRequest>> pendingRequests;

    /**
     * Non-blocking and registered for reads on selector. resetChannel replaces the two together,
     * and only receiveLoop selects on them.
     */
    private DatagramChannel channel = null;
    private Selector selector = null;

    /**
     * Core size 8, at most 100 threads, with a fair queue bounded at 10. Once eight threads are
     * busy, new tasks wait in the queue; extra threads start only when the queue is full; a task
     * arriving with 100 threads busy and 10 tasks queued goes to the handler below.
     */
    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> workQueue;


    private static DroneLink instance;
    /**
     * Creates the instance on the first call and returns the same one after that. The synchronized
     * blocks in this class lock on that object, which is also this.
     */
    public static DroneLink getInstance() {
        if(instance == null)
        	instance = new DroneLink();
        return instance;
    }

    private DroneLink() {
        // Opening comes first so the local port is bound before any request can be queued.
        openChannel();
        workQueue = new ArrayBlockingQueue<>(10,true);
        pendingRequests = new ConcurrentHashMap<>();
        executor = new ThreadPoolExecutor(8, 100, 5000, TimeUnit.SECONDS,
                workQueue,new RejectedExecutionHandler(){
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // A rejected task is only logged. Its request is never sent or registered, so its
                // message receives no resultCode.
                Log.e(TAG,"RejectedExecution TL send MavRequest Thread-pool ");
            }

        });
	}

	public void setIpAddress(String addr) {
		// A null or empty address is ignored and the previous one stays. Any other string is kept
		// as given and resolved only when a packet is sent or a sender is compared against it.
		if(!TextUtils.isEmpty(addr))
			this.ipAddress = addr;
    }

    /** The drone's address requests go to; the live stream is read from the same host. */
    public String getIpAddress() {
        return ipAddress;
    }

    public void setPort(int port) {
        // There is no range check. The value is used for the next send and stays until a datagram
        // from the drone's host replaces it.
        this.port = port;
    }

	/**
	 * Does nothing once a channel exists. It binds before switching to non-blocking mode and
	 * registers for reads only. On an IOException the trace is printed and the fields keep
	 * whatever was set before the failure; receiveLoop calls resetChannel every 500 ms while
	 * selector is null.
	 */
	private void openChannel() {
        try {
            if (channel == null) {
                channel = DatagramChannel.open();
                bindLocalPort(channel);
                channel.configureBlocking(false);
                selector = Selector.open();
                if (selector != null) {
                    channel.register(selector, SelectionKey.OP_READ);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the ground station's port 14550. When another program on this machine holds it, a
     * free port is taken instead: the drone answers to the port each datagram comes from.
     */
    private static void bindLocalPort(DatagramChannel channel) throws IOException {
        try {
            channel.socket().bind(new InetSocketAddress(14550));
        } catch (java.net.BindException e) {
            Log.w(TAG, "port 14550 in use, binding a free port");
            channel.socket().bind(new InetSocketAddress(0));
        }
    }

    public DroneLink init(Context context) {
        this.context = context;
        // Set only here. Until then, any frame that builds an intent in dispatchMessage has no
        // manager to broadcast it through.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // the drone's address as the factory-settings page stores it
        SharedPreferences settings = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
        // The stored address falls back to the resource value when the key is absent. An empty
        // result leaves the current address unchanged.
        setIpAddress(settings.getString("factorySettingsIp", context.getString(R.string.factory_settings_ip)));
        String savedPort = settings.getString("factorySettingsPort", context.getString(R.string.factory_settings_port));
        // The port changes only when the stored text is non-empty and all digits: "14540" becomes
        // 14540, while "" or "14a" keeps the current port.
        if (!TextUtils.isEmpty(savedPort) && TextUtils.isDigitsOnly(savedPort))
            setPort(Integer.parseInt(savedPort));
        return this;
    }
    /**
     * Queues the request on the pool and returns at once. The result comes later through message:
     * resultCode 200 when a reply is matched, 80002 when sending fails or the request expires.
     * SendTask receives context but does not keep it.
     */
    public void sendRequest(Context context,FrameRequest request, Message message){
        SendTask sendTask = new SendTask(context,request,message);
        executor.execute(sendTask);
    }

    /**
     * Checked by both the send path and the receive path, together with paused.
     */
    public void setSendListener(PacketSender listener) {
        sendListener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Can be called more than once. The first call starts the reader thread. A later call made
     * while the thread field is still set resets the channel through reconnect() instead, because
     * running is already true by then. After stop() has nulled the fields, the next call starts
     * fresh threads.
     */
    public void startListening() {
        running = true;
        if(listenThread == null) {
            // The thread is named after TAG, so it shows up under that name in thread dumps.
            listenThread = new Thread("TL") {
                @Override
                public void run() {
                    super.run();
                    SdkLog.info(TAG,"SDK-Java:: socket start listening...");
                    receiveLoop();
                }
            };
            listenThread.start();
        } else {
            reconnect();
        }
        if(timeoutThread == null) {
            // TimeoutChecker locks on getInstance(), the same object that request registration and
            // completion lock on.
            timeoutThread = new Thread(new TimeoutChecker());
            timeoutThread.start();
        }
    }

    /**
     * While running, the reset is handed to receiveLoop, which runs it between selects, so the
     * selector is never closed in the middle of a select. A second call before the loop picks up
     * the task replaces the first one. When not running, a new thread resets the channel and then
     * starts listening.
     */
    public void reconnect() {
        if (running) {
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    resetChannel();
                }
            };
        } else {
            new Thread() {
                @Override
                public void run() {
                    resetChannel();
                    startListening();
                }
            }.start();


        }
    }

    /**
     * Closes and reopens the channel and selector, binding 14550 again or a free port. Does
     * nothing if no channel was ever opened. Because the method is synchronized on the singleton,
     * request registration, completion, timeout scans and sequence numbering all wait while it
     * runs.
     */
    private synchronized void resetChannel() {
        if (channel != null) {
            try {
                channel.disconnect();
                channel.close();
                if (selector != null)
                    selector.close();
                channel = DatagramChannel.open();
                bindLocalPort(channel);
                channel.configureBlocking(false);
                selector = Selector.open();
                if (selector != null) {
                    channel.register(selector, SelectionKey.OP_READ);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Pending requests are dropped and no result is reported to their messages. Nulling the thread
	 * fields ends each loop at its next check: the reader within about a second, because select
	 * waits at most 1000 ms, and the checker after its 3 s sleep. The channel stays open, so a
	 * later startListening() uses it again.
	 */
	public void stop() {
		running = false;
		pendingRequests.clear();
		recorder.stopWriter();
		listenThread = null;
		timeoutThread = null;
	}

    /**
     * Runs only on the listening thread. One 2048-byte buffer is reused for every datagram, and
     * each datagram is copied out before parsing. A longer datagram is cut to 2048 bytes, because
     * DatagramChannel.receive discards whatever does not fit.
     */
    private void receiveLoop() {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // a loop that stop() left ends even when startListening() runs again before it wakes: a second reader
        // on the selector broke the other's key iteration and the link read nothing more
        while (running && listenThread == Thread.currentThread()) {
            // Paused with a listener: the socket stays unread and the state is checked again every
            // 500 ms.
            if (paused && sendListener != null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            buffer.clear();
            try {
                // A deferred reset from reconnect() runs here, on the only thread that selects,
                // before the next select starts.
                if (pendingTask != null) {
                    pendingTask.run();
                    pendingTask = null;
                }
                // The selector can be null after a failed open. The rebuild is retried every 500
                // ms.
                if (selector == null) {
                    try {
                        resetChannel();
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (selector.isOpen()) {
                    // The 1000 ms limit makes the loop re-test running and its thread identity at
                    // least once a second, even when no traffic arrives.
                    if (selector.select(1000) > 0) {
                        Iterator it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {
                            SelectionKey key = (SelectionKey) it.next();
                            if (key.isReadable()) {
                                SocketAddress address = channel.receive(buffer);
                                // On a non-blocking channel, receive returns null when no datagram
                                // is waiting.
                                if (address != null) {
                                    // only the drone's own host may move the port requests go to
                                    if (((InetSocketAddress) address).getAddress().equals(new InetSocketAddress(ipAddress, 0).getAddress())) {
                                        // Example: a reply from the configured host's port 14557
                                        // sends the next request to 14557. A datagram from any
                                        // other host leaves port and address unchanged but is
                                        // still parsed below.
                                        port = ((InetSocketAddress) address).getPort();
                                        // Stores the numeric form of the sender's host, replacing
                                        // any host name that came from settings.
                                        ipAddress = ((InetSocketAddress) address).getAddress().getHostAddress();
                                    }
                                    // The flip limits reading to the bytes just received, so data
                                    // exactly as long as the datagram is copied out.
                                    buffer.flip();
                                    int length = buffer.limit();
                                    byte[] data = new byte[length];
                                    buffer.get(data, 0, length);
                                    call_mavlink_parse_char(data);
                                }
                            }
                            // Selected keys stay in the selected set until removed by hand, so
                            // each key is removed once it has been handled.
                            it.remove();
                        }
                    }
                }
            } catch (IOException | CancelledKeyException | ClosedSelectorException | ConcurrentModificationException pio) {
                // A reset or close that happens during a select shows up as one of these. The
                // trace is printed and the loop goes on to its next pass.
                pio.printStackTrace();
            }
        }
    }

	/**
	 * Expires requests whose sessionId, the send time in milliseconds, is more than 3000 ms old.
	 * Each one gets 80002 and leaves its queue, and an emptied queue leaves the map. With a scan
	 * every 3 s, a request lives between 3 and about 6 s: sent at t=1000, a scan at t=3500 keeps
	 * it (4000 > 3500), and the next scan at t=6500 expires it.
	 */
	private class TimeoutChecker implements Runnable {
	    @Override
		public void run() {
	    	while(running && timeoutThread == Thread.currentThread()) {
	    	    // Holds the same monitor as registration and completion, so a reply cannot be
	    	    // matched to a request this scan is removing.
	    	    synchronized (DroneLink.getInstance()) {
                    Iterator<?> it = pendingRequests.entrySet().iterator();
                    while (it.hasNext()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, ConcurrentLinkedQueue<FrameRequest>> entry = (Map.Entry<String, ConcurrentLinkedQueue<FrameRequest>>) it.next();
                        String key = entry.getKey();
                        ConcurrentLinkedQueue<FrameRequest> requests = entry.getValue();
                        if (requests == null)
                            continue;
                        // ConcurrentLinkedQueue iterators allow the removal below without throwing
                        // ConcurrentModificationException.
                        Iterator<FrameRequest> it2 = requests.iterator();
                        while (it2.hasNext()) {
                            FrameRequest next = it2.next();
                            if (next != null && next.sessionId + 3000 < System.currentTimeMillis()) {
                                reportResult(next.replyMessage, 80002);
                                requests.remove(next);
                            }
                        }

                        // Leaves only keys that still have waiting requests in the map.
                        if (requests.size() == 0) {
                            pendingRequests.remove(key);
                        }
                    }
                }

	    		try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
		}
	}
    /**
     * Set by reconnect() on any thread and cleared by receiveLoop after it runs. At most one reset
     * waits at a time.
     */
    private Runnable pendingTask;

    /**
     * Builds, frames, registers and sends one request on a pool thread. The build steps run in a
     * fixed order ending with finalizeRequest, and the payload, message id, target and key are
     * read only after that step.
     */
    private class SendTask implements Runnable{
        
        private FrameRequest request;
        private Message message;
        public SendTask(Context context,FrameRequest request, Message message) {
            this.request = request;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                request.initialize();
                request.prepareHeader();
                request.prepareTarget();
                request.prepareCommand();
                request.prepareParams();
                request.preparePayload();
                request.finalizeRequest();
                request.replyMessage = message; // attach message as the call back handler
                byte[] sendData = request.getPayload();
                int msgId = request.getMsgId();
                boolean hasReturn = request.hasResponse();
                byte dstSysId = request.getTargetSystemId();
                String key = request.getRequestKey();
                // Sequence numbers follow the order in which pool threads reach this line, which
                // need not match the order of the sendRequest calls.
                byte[] finalData = finalizeMessage(sendData,msgId,dstSysId);

                // Frames with ids 65 and 0 are sent without being logged.
                if(msgId != 65 && msgId != 0){
                    SdkLog.info(TAG, "SEND REQUEST -> [" + request.getClass().getSimpleName() + "], MSG ID -> [" + msgId + "], DES PORT -> [" + port + "]");
                    HexLogger.logHex(finalData, TAG, "SEND[" + msgId + "] ");
                }
                // TimeoutChecker compares against this time. It is set before registration, so a
                // queued request always has it.
                request.sessionId = System.currentTimeMillis();
                // Registration happens before the datagram leaves, so a reply that arrives
                // immediately still finds its request. Only requests that expect a response and
                // carry a message are tracked; others never receive a result.
                if(hasReturn && message != null) {
                    synchronized (DroneLink.getInstance()) {
                    ConcurrentLinkedQueue<FrameRequest> requests = pendingRequests.get(key);
                    if(requests == null) {
                        @SuppressWarnings("unchecked")
                        ConcurrentLinkedQueue<FrameRequest> list = new ConcurrentLinkedQueue<FrameRequest>();
                        list.offer(request);
                        pendingRequests.put(key, list);
                    }
                    else
                        requests.offer(request);
                    }
                }
                // Paused with a listener: frames go to the listener with its source id, except ids
                // 65 and 0, which are dropped. A dropped request that was registered above later
                // expires with 80002.
                if (paused && sendListener != null) {
                    if(msgId != 65 && msgId != 0)
                        sendListener.send(sendListener.getSourceId(), finalData);
                    else
                        return;
                }
                else {
                    // The byte-order setting does not change bytes already in the array; the
                    // framed bytes are sent as they are.
                    ByteBuffer sendBuffer = ByteBuffer.wrap(finalData);
                    sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    channel.send(sendBuffer, new InetSocketAddress(ipAddress, port));
                }
            }catch (Exception e){
                // On any failure while building or sending, the request leaves every queue it may
                // have joined, and the caller gets 80002 at once. TimeoutChecker therefore cannot
                // report the same request a second time.
                e.printStackTrace();
                synchronized (DroneLink.getInstance()) {
                    for (ConcurrentLinkedQueue<FrameRequest> queued : pendingRequests.values())
                        queued.remove(request);
                }
                reportResult(message, 80002);
            }


        }
    }

    /**
     * One parser is shared by receiveLoop and by the callback returned from getParser(). Both pass
     * the same frameListener.
     */
    private final MavlinkFrames.Parser frameParser = new MavlinkFrames.Parser();
    /**
     * The next sequence number. It is read and advanced only inside the synchronized
     * finalize_mavlink_message_new.
     */
    private int sequence;

    /**
     * Runs on whichever thread called parse. Decoders read fixed offsets, so a frame shorter than
     * a read expects throws IndexOutOfBoundsException; ByteBuffer, arraycopy and String raise
     * subclasses of it. The rest of that frame is dropped, while work already done for it stays
     * done and later frames are handled as usual.
     */
    private final MavlinkFrames.FrameListener frameListener = new MavlinkFrames.FrameListener() {
        @Override
        public void onFrame(int msgId, byte[] frame) {
            try {
                sendMsg2Caller(msgId, frame);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    };

    public int call_mavlink_parse_char(byte[] recData) {
        // Parses the whole datagram in one call and returns whatever the parser reports.
        return frameParser.parse(recData, 0, recData.length, frameListener);
    }

    public byte[] finalize_mavlink_message(byte[] payload, int msgId, byte dstSysId) {
        return finalize_mavlink_message_new(payload, msgId, dstSysId);
    }

    /**
     * Synchronized on the singleton, so two pool threads never receive the same sequence number.
     * The counter is an int that grows and is never reset here.
     */
    public synchronized byte[] finalize_mavlink_message_new(byte[] data,int msgId, byte dstSysId) {
        return MavlinkFrames.finish(data, msgId, sequence++, dstSysId);
    }

    /**
     * Lets another transport feed raw bytes through the same parser and the same routing as the
     * UDP path.
     */
    public ReceiveCallback getParser() {
        return parser;
    }

    private ReceiveCallback parser = new ReceiveCallback() {
        @Override
        public void onData(byte[] data, int offset, int length) {
            frameParser.parse(data, offset, length, frameListener);
        }
    };

	 /**
	  * Routes one frame. Every id except 77, 4002 and 4004 first goes to telemetry. Then the key
	  * from ErrorCodes.requestKeyFor decides the path: with no key, the frame is only broadcast;
	  * otherwise the key, sometimes extended with a field from the frame, selects the queue whose
	  * oldest request is completed, and some cases also broadcast. When nothing is completed, an
	  * error naming the final key is logged.
	  */
	 private final void sendMsg2Caller(int tmsgId, byte[] receiveData){
		boolean hasValidCallback = false;

        if(tmsgId != 77 && tmsgId != 4002 && tmsgId != 4004)
            recordMessage(tmsgId, receiveData);

        String key = ErrorCodes.requestKeyFor(tmsgId);
        if(TextUtils.isEmpty(key)){
            dispatchMessage(tmsgId, receiveData);
            return;
        }
        switch (key){
            case "77": {
                // The command id picks the request: command 2000 gives key "76+2000". The status
                // is the byte at index 12, the third payload byte, and stays 0 for a shorter
                // frame. The frame is broadcast whether or not a request matched.
                int currentCmd = readCommandId(receiveData);
                SdkLog.info(TAG,"current command id: "+currentCmd);
                key = "76+"+currentCmd;
                int status = 0;
                if(receiveData.length > 12)
                    status = 0xFF & receiveData[12];
                hasValidCallback = completeRequestWithStatus(key, receiveData, status);
                dispatchMessage(tmsgId, receiveData);
                break;
            }
            case "LOG117118":
                // Log frames go to the head request without removing it; see dispatchResponse.
                dispatchResponse(key, tmsgId, receiveData);
                break;
            case "322": {
                // The key becomes "320+" plus the name at bytes 14 to 29. The frame is broadcast
                // only when no request was waiting for that name.
                String paramId = readParamId(receiveData);
                SdkLog.info(TAG,"current param id: "+paramId);
                key = "320+"+paramId;
                hasValidCallback = completeRequest(key, receiveData);
                if(!hasValidCallback) {
                    dispatchMessage(tmsgId, receiveData);
                }
                break;
            }
            case "324": {
                // The key becomes "323+" plus the name at bytes 10 to 25, with "storage_location"
                // added when the text from byte 26 contains it. A storage-location write and a
                // plain write of the same name therefore wait in separate queues. This case never
                // broadcasts.
                String paramId = readParamName(receiveData);
                SdkLog.info(TAG,"current param id: "+paramId);
                String storageType = readTrailingText(receiveData);
                String operationId = "323+"+paramId;
                if(!TextUtils.isEmpty(storageType) && storageType.contains("storage_location")){
                    operationId+="storage_location";
                }
                key = operationId;
                hasValidCallback = completeRequest(key, receiveData);
                break;
            }
            case "4001+4004": {
                int status = 0;
                if(receiveData.length > 12)
                    status = 0xFF & receiveData[12];
                hasValidCallback = completeRequestWithStatus(key, receiveData, status);
                break;
            }
            // The int at the start of the payload, bytes 10 to 13, needs a frame of at least 14
            // bytes. It is appended to the key: command id 7 gives "4011+4020+7". A shorter frame
            // appends 0.
            case "4011+4020": {
                ByteBuffer byteBuffer = ByteBuffer.wrap(receiveData);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int commandId = 0;
                if(receiveData.length >= 14) {
                    commandId = byteBuffer.getInt(payloadOffset(0));
                }
                hasValidCallback = completeRequest(key +"+"+commandId, receiveData);
                break;
            }
            case "4003+4002":
                hasValidCallback = completeRequest(key, receiveData);
                break;
            case "525+261": {
                ByteBuffer byteBuffer = ByteBuffer.wrap(receiveData);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Appends the unsigned byte at index 34, payload offset 24, which is the same byte
                // parseStorageInformation reads as the storage id: a value of 2 gives "525+261+2".
                // The frame is always broadcast as well.
                key = key +"+"+ (byteBuffer.get(34) & 0xFF);
                hasValidCallback = completeRequest(key, receiveData);
                dispatchMessage(tmsgId, receiveData);
                break;
            }
            case "527+262":
                hasValidCallback = completeRequest(key, receiveData);
                // The frame is broadcast only when no request was waiting for it.
                if(!hasValidCallback) {
                    dispatchMessage(tmsgId, receiveData);
                }
                break;
            case "44+40":
                // For this case and the ones below, the reply's key differs from the key its
                // request is queued under, so the queue key is written out literally.
                hasValidCallback = completeRequest("44+44", receiveData);
                break;
            case "39+47": // MISSION_ACK answers the last MISSION_ITEM and MISSION_CLEAR_ALL alike
                // The || stops at the first queue that had a request, so one ack completes at most
                // one of the two; "39+39" is tried first.
                hasValidCallback = completeRequest("39+39", receiveData) || completeRequest("45+45", receiveData);
                break;
            case "45+47":
                hasValidCallback = completeRequest("45+45", receiveData);
                break;
            case "43+44":
                hasValidCallback = completeRequest("43+43", receiveData);
                break;
            case "40+39":
                hasValidCallback = completeRequest("40+40", receiveData);
                break;
            default:
                hasValidCallback = completeRequest(key, receiveData);
                break;
        }

        if(!hasValidCallback)
            SdkLog.error(TAG, "Mavlink ACK might have caller, request key: " + key);
	}

    private void recordMessage(int tmsgId,byte[] receiveData){
         // Dispatch happens under the singleton's monitor, so this call waits for any
         // registration, completion, timeout scan or channel reset in progress.
         synchronized (getInstance()) {
            TelemetryDispatcher.getInstance().dispatch(tmsgId,receiveData);
        }
    }


    private boolean completeRequest(String key, byte[] packet) {
        // Requests completed this way always receive status 0.
        return completeRequestWithStatus(key, packet, 0);
    }

    /**
     * First in, first out: the oldest request for the key gets the packet and the status, runs
     * handleResponse, and reports 200. Returns false when the key has no queue or the queue is
     * empty. A queue emptied here is removed from the map.
     */
    private boolean completeRequestWithStatus(String key, byte[] packet, int status) {
        boolean success = false;
        synchronized (getInstance()) {
            ConcurrentLinkedQueue<FrameRequest> requests = pendingRequests.get(key);
            if(requests != null) {
                FrameRequest request = requests.poll();
                if(request != null) {
                    request.responseData = packet;
                    request.setReplyStatus(status);
                    request.handleResponse();
                    reportResult(request.replyMessage, 200);
                    success = true;
                }

                if(requests.size() == 0) {
                    pendingRequests.remove(key);
                }
            }

            return success;
        }
    }

    /**
     * Gives every frame of a multi-frame answer to the head request without removing it, so
     * handleResponse sees the frames in arrival order. Only a frame with id 118 can finish the
     * request: when it reports ready, 200 is reported and it is removed. Any request under this
     * key must be a LogStateResponse for the cast to succeed. Until then it stays queued, and
     * TimeoutChecker may expire it.
     */
    private void dispatchResponse(String key, int mavlinkMsgId, byte[] packet) {
        synchronized (getInstance()) {
            ConcurrentLinkedQueue<FrameRequest> requests = pendingRequests.get(key);
            if (requests != null) {
                FrameRequest request = requests.peek();
                if (request != null) {
                    request.responseData = packet;
                    request.handleResponse();
                    if (mavlinkMsgId == 118) {
                        if (((LogStateResponse) request).isReady()) {
                            reportResult(request.replyMessage, 200);
                            requests.poll();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Decodes the payload at fixed offsets for the listed ids into a Bundle and broadcasts it
	 * under an action string. Other ids are only recorded, and only when armed. payloadOffset(n)
	 * is n bytes into the payload. Fields read as a plain byte keep Java's sign; those masked with
	 * 0xff or 0xFFFF are unsigned.
	 */
	private void dispatchMessage(int mavlinkMsgId, byte[] packet) {
        // While armed, every frame that reaches this point goes to the recorder. The listed ids
        // also go to FlightLogWriter, with open() called before each write.
        if (armed) {
            recorder.enqueue(packet);
            switch (mavlinkMsgId) {
                case 25:
                case 32:
                case 33:
                case 65:
                case 70:
                case 147:
                case 253:
                    FlightLogWriter.getInstance().open();
                    FlightLogWriter.getInstance().write(packet);
                    break;
                default:
                    break;
            }
        }

        Intent intent = null;
        Bundle bundle = null;

        // Frames of 10 bytes or fewer carry no payload. They are recorded above but never
        // broadcast.
        if(packet.length <= 10) {
            Log.e(TAG, "receiveData.length = " + packet.length);
            return;
        }

        // Header bytes 5 and 6. Case 0 accepts only frames where both equal 1, and case 1 branches
        // on the second.
        byte targetSystemId = packet[5];
        byte targetComponentId = packet[6];

        ByteBuffer dataBuffer = ByteBuffer.wrap(packet);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        switch (mavlinkMsgId) {
            case 109:
                intent = new Intent();
                bundle = new Bundle();
                short rssi, squal;
                rssi = dataBuffer.get(15);
                bundle.putShort("drone_data_signal_strength_rssi", rssi);
                if (packet.length > 19) {
                    squal = dataBuffer.get(18);
                    bundle.putShort("drone_data_signal_strength_squal", squal);
                }
                intent.setAction("com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS");
                break;

            case 0:
                // Each bit of the payload's first byte becomes one value, lowest bit first: 0x05
                // sets lights 1 and 3 to 1 and the rest to 0. armed changes only in this branch.
                if (targetSystemId == 1 && targetComponentId == 1) {
                    intent = new Intent();
                    bundle = new Bundle();
                    byte base_mode = dataBuffer.get(payloadOffset(0));
                    int frontLight1 = base_mode & 0x01,
                            frontLight2 = (base_mode & 0x02) >> 1,
                            frontLight3 = (base_mode & 0x04) >> 2,
                            frontLight4 = (base_mode & 0x08) >> 3,
                            frontLight5 = (base_mode & 0x10) >> 4,
                            frontLight6 = (base_mode & 0x20) >> 5,
                            frontLight7 = (base_mode & 0x40) >> 6,
                            frontLight8 = (base_mode & 0x80) >> 7;
                    byte main_mode = dataBuffer.get(payloadOffset(2));
                    byte sub_mode = dataBuffer.get(payloadOffset(3));

                    int drone_data_base_mode = dataBuffer.get(payloadOffset(6)) & 0xff;
                    int drone_data_system_status = dataBuffer.get(payloadOffset(7)) & 0xff;

                    // top bit of the base mode marks the vehicle as armed
                    armed = ((drone_data_base_mode >> 7) & 1) != 0;

                    bundle.putInt("drone_data_sub_mode", sub_mode);
                    bundle.putInt("drone_data_main_mode", main_mode);
                    bundle.putInt("drone_data_base_mode", drone_data_base_mode);

                    bundle.putInt("drone_data_front_light_1", frontLight1);
                    bundle.putInt("drone_data_front_light_2", frontLight2);
                    bundle.putInt("drone_data_front_light_3", frontLight3);
                    bundle.putInt("drone_data_front_light_4", frontLight4);
                    bundle.putInt("drone_data_front_light_5", frontLight5);
                    bundle.putInt("drone_data_front_light_6", frontLight6);
                    bundle.putInt("drone_data_front_light_7", frontLight7);
                    bundle.putInt("drone_data_front_light_8", frontLight8);

                    bundle.putInt("drone_data_system_status", drone_data_system_status);
                    intent.setAction("com.fentarel.android.action.MSG_ID_HEARTBEAT");
                }
                break;

            case 1:
                intent = new Intent();
                bundle = new Bundle();
                // Voltage is an unsigned 16-bit value at payload offset 14. Each later field is
                // read only when the frame reaches it: payload offset 18 is index 28, so 29 bytes
                // are needed, and offset 30 needs 41. Fields the frame does not reach stay 0.
                int voltage_battery = dataBuffer.getShort(payloadOffset(14)) & 0xFFFF;
                byte battery_remaining = 0, battery_remaining_percent = 0;
                bundle.putByte("sys_status_component_id", targetComponentId);
                if (targetComponentId == 1) {
                    if(packet.length >= 29)
                        battery_remaining = dataBuffer.get(payloadOffset(18));
                    if(packet.length >= 41)
                        battery_remaining_percent = dataBuffer.get(payloadOffset(30));
                    bundle.putInt("drone_data_voltage_battery", voltage_battery);
                    bundle.putInt("drone_data_battery_remaining", battery_remaining);
                    bundle.putInt("drone_data_battery_remaining_percent", battery_remaining_percent);
                } else if (targetComponentId == -102) {
                    byte errors_comm = 0, errors_count1 = 0, errors_count2 = 0 , errors_count3 = 0;
                    if(packet.length >= 31)
                        errors_comm = dataBuffer.get(payloadOffset(20));
                    if(packet.length >= 33)
                        errors_count1 = dataBuffer.get(payloadOffset(22));
                    if(packet.length >= 35)
                        errors_count2 = dataBuffer.get(payloadOffset(24));
                    if(packet.length >= 37)
                        errors_count3 = dataBuffer.get(payloadOffset(26));

                    bundle.putInt("gimbal_data_errors_comm", errors_comm);
                    bundle.putInt("gimbal_data_errors_count1", errors_count1);
                    bundle.putInt("gimbal_data_errors_count2", errors_count2);
                    bundle.putInt("gimbal_data_errors_count3", errors_count3);
                }
                intent.setAction("com.fentarel.android.action.MSG_ID_SYS_STATUS");
                break;

            case 141:
                intent = new Intent();
                bundle = new Bundle();
                float altitude_relative = dataBuffer.getFloat(payloadOffset(20));

                // Float.compare against NaN returns 0 only for NaN, so a NaN altitude adds nothing
                // to the bundle and sets no action. Values below 0.2 are sent as 0, so 0.15
                // becomes 0. The float 0.2f, widened to double, is slightly above 0.2 and passes
                // unchanged, as does 0.35.
                if (Float.compare(Float.NaN, altitude_relative) != 0) {
                    bundle.putFloat("drone_data_altitude_relative", (altitude_relative < 0.2d || altitude_relative == 0.2d) ? 0 : altitude_relative);
                    intent.setAction("com.fentarel.android.action.MSG_ID_ALTITUDE");
                }
                break;

            case 30:
                intent = new Intent();
                bundle = new Bundle();
                float roll = dataBuffer.getFloat(payloadOffset(4));
                float pitch = dataBuffer.getFloat(payloadOffset(8));
                float yaw = dataBuffer.getFloat(payloadOffset(12));

                bundle.putFloat("drone_data_roll", roll);
                bundle.putFloat("drone_data_pitch", pitch);
                bundle.putFloat("drone_data_yaw_angle", yaw);
                intent.setAction("com.fentarel.android.action.MSG_ID_ATTITUDE");

                break;

            case 24:
                intent = new Intent();
                bundle = new Bundle();
                // The satellite count is the unsigned byte at payload offset 29.
                int drone_data_satellites_visible = dataBuffer.get(payloadOffset(29)) & 0xff;
                bundle.putInt("drone_data_satellites_visible", drone_data_satellites_visible);
                intent.setAction("com.fentarel.android.action.MSG_ID_GPS_RAW_INT");
                break;

            case 22:
                intent = new Intent();
                bundle = new Bundle();
                // The name is the 16 bytes at payload offsets 8 to 23. It goes into the bundle raw
                // and is also turned into a string. When it equals one of the names below, the
                // oldest request queued under that same name is completed with this frame. The
                // frame is broadcast either way.
                float drone_data_param_value = dataBuffer.getFloat(payloadOffset(0));
                int drone_data_param_count = dataBuffer.getShort(payloadOffset(4)) & 0xFFFF;
                int drone_data_param_index = dataBuffer.getShort(payloadOffset(6)) & 0xFFFF;
                int drone_data_param_type = dataBuffer.get(payloadOffset(24)) & 0xff;
                byte[] drone_data_param_id = new byte[16];
                System.arraycopy(packet, payloadOffset(8), drone_data_param_id, 0, drone_data_param_id.length);
                bundle.putFloat("drone_data_param_value", drone_data_param_value);
                bundle.putInt("drone_data_param_count", drone_data_param_count);
                bundle.putInt("drone_data_param_index", drone_data_param_index);
                bundle.putByteArray("drone_data_param_id", drone_data_param_id);
                bundle.putInt("drone_data_param_type", drone_data_param_type);
                intent.setAction("com.fentarel.android.action.MSG_ID_PARAM_VALUE");

                String id = ByteUtils.bytesToString(drone_data_param_id);
                if ("LNDMC_ALT_MAX".equals(id))
                    completeRequest("LNDMC_ALT_MAX", packet);
                else if ("RTL_RETURN_ALT".equals(id))
                    completeRequest("RTL_RETURN_ALT", packet);
                else if ("COM_LED_MODE".equals(id))
                    completeRequest("COM_LED_MODE", packet);
                else if ("COM_LOW_BAT_ACT".equals(id))
                    completeRequest("COM_LOW_BAT_ACT", packet);
                else if ("MPC_VR_ALT_M".equals(id))
                    completeRequest("MPC_VR_ALT_M", packet);
                else if ("RTL_RETURN_ALT2".equals(id))
                    completeRequest("RTL_RETURN_ALT2", packet);
                else if ("EKF2_AID_MASK".equals(id))
                    completeRequest("EKF2_AID_MASK", packet);
                else if ("GF_ACTION".equals(id))
                    completeRequest("GF_ACTION", packet);
                else if ("MAV_VEHICLE_ID1".equals(id))
                    completeRequest("MAV_VEHICLE_ID1", packet);
                else if ("MAV_VEHICLE_ID2".equals(id))
                    completeRequest("MAV_VEHICLE_ID2", packet);
                else if ("MAV_VEHICLE_ID3".equals(id))
                    completeRequest("MAV_VEHICLE_ID3", packet);
                else if ("MAV_VEHICLE_ID4".equals(id))
                    completeRequest("MAV_VEHICLE_ID4", packet);
                else if ("MPC_Z_VEL_MAX_UP".equals(id))
                    completeRequest("MPC_Z_VEL_MAX_UP", packet);
                else if ("MPC_Z_VEL_MAX_DN".equals(id))
                    completeRequest("MPC_Z_VEL_MAX_DN", packet);
                else if ("MPC_VEL_MANUAL".equals(id))
                    completeRequest("MPC_VEL_MANUAL", packet);
                else if ("MPC_Z_MAN_EXPO".equals(id))
                    completeRequest("MPC_Z_MAN_EXPO", packet);
                else if ("MPC_YAW_EXPO".equals(id))
                    completeRequest("MPC_YAW_EXPO", packet);
                else if ("MPC_XY_MAN_EXPO".equals(id))
                    completeRequest("MPC_XY_MAN_EXPO", packet);
                else if ("MC_YAWRATE_MAX".equals(id))
                    completeRequest("MC_YAWRATE_MAX", packet);
                else if ("MPC_JERK_MAX".equals(id))
                    completeRequest("MPC_JERK_MAX", packet);
                else if ("MPC_ACC_HOR".equals(id))
                    completeRequest("MPC_ACC_HOR", packet);
                break;
                
            case 242:
           	 intent = new Intent();
               bundle = new Bundle();
               int drone_data_home_latitude = 0;
               int drone_data_home_longitude =0;
               int drone_data_home_altitude =0;
               // The three home fields are little-endian signed ints at payload offsets 0, 4 and
               // 8, passed on unscaled.
               drone_data_home_latitude = dataBuffer.getInt
                       (payloadOffset(0) );
               drone_data_home_longitude = dataBuffer.getInt
                       (payloadOffset(4));
               drone_data_home_altitude = dataBuffer.getInt
                       (payloadOffset(8) );
               bundle.putInt("drone_data_home_latitude", drone_data_home_latitude);
               bundle.putInt("drone_data_home_longitude", drone_data_home_longitude);
               bundle.putInt("drone_data_home_altitude", drone_data_home_altitude);

               intent.setAction("com.fentarel.android.action.MSG_ID_HOME_POSITION");
           break;

            case 245:
                intent = new Intent();
                bundle = new Bundle();
                int drone_data_landed_state = dataBuffer.get(payloadOffset(1)) & 0xff;
                bundle.putInt("drone_data_landed_state", drone_data_landed_state);
                intent.setAction("com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE");
                break;

            case 4002:
                intent = new Intent();
                bundle = new Bundle();
                // Two little-endian floats at payload offsets 0 and 4.
                float drone_data_task_down_latitude = 0;
                float drone_data_task_down_longitude =0;
                drone_data_task_down_latitude = dataBuffer.getFloat
                        (payloadOffset(0) );
                drone_data_task_down_longitude = dataBuffer.getFloat
                        (payloadOffset(4));
                bundle.putFloat("drone_data_task_down_latitude", drone_data_task_down_latitude);
                bundle.putFloat("drone_data_task_down_longitude", drone_data_task_down_longitude);
                intent.setAction("com.fentarel.android.action.MSG_ID_TASK_DOWN_MIS");
                break;

            case 4005:
                intent = new Intent();
                bundle = new Bundle();
                // Seven floats at payload offsets 0 to 27, followed by two unsigned bytes at 28
                // and 29.
                float feedback_param1 = dataBuffer.getFloat(payloadOffset(0));
                float feedback_param2 = dataBuffer.getFloat(payloadOffset(4));
                float feedback_param3 = dataBuffer.getFloat(payloadOffset(8));
                float feedback_param4 = dataBuffer.getFloat(payloadOffset(12));
                float feedback_param5 = dataBuffer.getFloat(payloadOffset(16));
                float feedback_param6 = dataBuffer.getFloat(payloadOffset(20));
                float feedback_param7 = dataBuffer.getFloat(payloadOffset(24));
                int task_mode = dataBuffer.get(payloadOffset(28)) & 0xff;
                int task_state = dataBuffer.get(payloadOffset(29)) & 0xff;
                bundle.putFloat("drone_data_state_feedback_param1", feedback_param1);
                bundle.putFloat("drone_data_state_feedback_param2", feedback_param2);
                bundle.putFloat("drone_data_state_feedback_param3", feedback_param3);
                bundle.putFloat("drone_data_state_feedback_param4", feedback_param4);
                bundle.putFloat("drone_data_state_feedback_param5", feedback_param5);
                bundle.putFloat("drone_data_state_feedback_param6", feedback_param6);
                bundle.putFloat("drone_data_state_feedback_param7", feedback_param7);
                bundle.putInt("drone_data_state_feedback_task_mode", task_mode);
                bundle.putInt("drone_data_state_feedback_task_state", task_state);
                intent.setAction("com.fentarel.android.action.MSG_ID_TASK_STATE_FEEDBACK");
                break;

            case 266:
                intent = new Intent();
                bundle = new Bundle();
                // Signal strength is a float at payload offset 7. This message's fields are not
                // aligned to their size, and ByteBuffer reads them at any index.
                float signalStrength = dataBuffer.getFloat
                        (payloadOffset(7) );
                // Keeps the low three bytes of the int at payload offset 11, so payload offset 14
                // is masked off. 0x04 sets recording and 0x08 sets faiseSafetyEnabled, which is
                // stored through setConnected; 0x0C sets both.
                int highlight = (dataBuffer.getInt (payloadOffset(0+11)) & 0xffffff);
                boolean recording = ((highlight & 0x04) == 0x04);
                boolean faiseSafetyEnabled = ((highlight & 0x08) == 0x08);
                byte videoTxFrequency = dataBuffer.get(payloadOffset(15));
                byte cameraTemperature = dataBuffer.get(payloadOffset(16));
                byte antennaStaus = dataBuffer.get(payloadOffset(17));
                byte videoTxLockStatus = dataBuffer.get(payloadOffset(18));
                byte gimbalSmoothMode = dataBuffer.get(payloadOffset(19));
                byte orbitRollRate = dataBuffer.get(payloadOffset(20));
                float recordingTime = dataBuffer.getFloat
                        (payloadOffset(21));
                LoggingData LoggingData = new LoggingData();
                LoggingData.setSignalStrength(signalStrength);
                LoggingData.setRecording(recording);
                LoggingData.setConnected(faiseSafetyEnabled);
                LoggingData.setChannel(videoTxFrequency);
                LoggingData.setMode(cameraTemperature);
                LoggingData.setLevel(antennaStaus);
                LoggingData.setStatus(videoTxLockStatus);
                LoggingData.setPriority(gimbalSmoothMode);
                LoggingData.setFlags(orbitRollRate);
                LoggingData.setThreshold(recordingTime);
                // The four bytes at payload offsets 34 to 37 are optional. Each is read only when
                // the frame reaches it: payload offset 34 is index 44, so the frame must be longer
                // than 44 bytes.
                if(packet.length > 44) {
                    byte videoHeader = dataBuffer.get(payloadOffset(34));
                    LoggingData.setSequence(videoHeader);
                }
                if(packet.length > 45) {
                    byte tofStatus = dataBuffer.get(payloadOffset(35));
                    LoggingData.setCount(tofStatus);
                }
                if(packet.length > 46) {
                    byte tofHealth = dataBuffer.get(payloadOffset(36));
                    LoggingData.setIndex(tofHealth);
                }
                if(packet.length > 47) {
                    byte power48V = dataBuffer.get(payloadOffset(37));
                    LoggingData.setLimit(power48V);
                }
                LoggingData.setStateFlags(highlight);
                // Fifteen state bytes: the first nine come from payload offsets 25 to 33, the rest
                // from 38 to 43, skipping the four optional bytes above (i=9 reads offset 38). A
                // position in the frame's last two bytes or beyond leaves its entry at 0.
                byte[] sensorStates = new byte[15];
                for (int i = 0; i < sensorStates.length; i++) {
                    int at = payloadOffset(i < 9 ? 25 + i : 29 + i);
                    if (at < packet.length - 2)
                        sensorStates[i] = packet[at];
                }
                LoggingData.setSensorStates(sensorStates);
                bundle.putParcelable("drone_data_logging_data_gimbal_pitch", LoggingData);
                intent.setAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
                break;

            case 265:
                intent = new Intent();
                bundle = new Bundle();

                // Three floats at payload offsets 4, 8 and 12. The first four payload bytes are
                // not read.
                float drone_data_gimbal_roll = dataBuffer.getFloat
                        (payloadOffset(4));
                float drone_data_gimbal_pitch = dataBuffer.getFloat
                        (payloadOffset(8));
                float drone_data_gimbal_yaw = dataBuffer.getFloat
                        (payloadOffset(12));

                bundle.putFloat("drone_data_gimbal_roll", drone_data_gimbal_roll);
                bundle.putFloat("drone_data_gimbal_pitch", drone_data_gimbal_pitch);
                bundle.putFloat("drone_data_gimbal_yaw", drone_data_gimbal_yaw);

                intent.setAction("com.fentarel.android.action.MSG_ID_MOUNT_ORIENTATION");
                break;

            case 65:
                intent = new Intent();
                bundle = new Bundle();
                // The unsigned byte at payload offset 41.
                int drone_data_rc_rssi = dataBuffer.get(payloadOffset(41)) & 0xff;

                bundle.putInt("drone_data_rc_rssi", drone_data_rc_rssi);

                intent.setAction("com.fentarel.android.action.MSG_ID_RC_CHANNELS");
                break;

            case 77:
                intent = new Intent();
                bundle = new Bundle();
                // The command id chooses what is broadcast: 2000 a capture result, 2500 or 2501 a
                // video status (the id itself is the status value), 530 a mode switch, and 241
                // calibration progress. For 241, the result value is added only once progress is
                // above 0.
                int current_command_id = readCommandId(packet);
                if (current_command_id == 2000) {
                    int img_capture_result = dataBuffer.get(payloadOffset(2));
                    int error_code= dataBuffer.get(payloadOffset(4));
                    bundle.putInt("image_capture_result", img_capture_result);
                    bundle.putInt("camera_error_code", error_code);
                    intent.setAction("com.fentarel.android.action.MSG_ID_CAMERA_CAPTURE_RESULT");
                }
                if(current_command_id == 2500 || current_command_id == 2501) {
                    bundle.putInt("video_capture_status", current_command_id);
                    int capture_result = dataBuffer.get(payloadOffset(2));
                    int error_code= dataBuffer.get(payloadOffset(4));
                    bundle.putInt("video_capture_result", capture_result);
                    bundle.putInt("camera_error_code", error_code);
                    intent.setAction("com.fentarel.android.action.MSG_ID_CAMERA_VIDEO_STATUS");
                }
                if (current_command_id == 530) {
                    int set_camera_mode_result = dataBuffer.get(payloadOffset(2));
                    bundle.putInt("camera_switch_mode_result", set_camera_mode_result);
                    intent.setAction("com.fentarel.android.action.MSG_ID_CAMERA_SWITCH_MODE_RESULT");
                }
                if (current_command_id == 241) {
                    int gimbal_calibrate_progress = dataBuffer.get(payloadOffset(3)) & 0xFF;
                    if (gimbal_calibrate_progress > 0) {
                        bundle.putInt("gimbal_calibrate_result_value",
                                dataBuffer.get(payloadOffset(2)) & 0xFF);
                    }
                    bundle.putInt("gimbal_calibrate_progress", gimbal_calibrate_progress);
                    intent.setAction("com.fentarel.android.action.ACTION_MSG_ID_GIMBAL_CALIBRATE_PROGRESS");
                }
                break;

            case 261:

                intent = new Intent();
                bundle = new Bundle();
                // Unlike the other cases, this one copies the payload into its own zeroed buffer
                // before decoding; see parseStorageInformation.
                StorageInformation storageInformation = parseStorageInformation(packet);
                bundle.putParcelable("drone_data_storage_information", storageInformation);
                intent.setAction("com.fentarel.android.action.ACTION_MSG_ID_CAMERA_STORAGE_INFORMATION");
                break;

            case 263:
                intent = new Intent();
                bundle = new Bundle();
                break;

            case 275: // CAMERA_TRACKING_IMAGE_STATUS: the box the camera tracks, 0..1 of the image
                intent = new Intent("com.fentarel.android.action.MSG_ID_CAMERA_TRACKING_IMAGE_STATUS");
                bundle = new Bundle();
                // The four floats at payload offsets 12 to 27 go into one array in that order. The
                // status is the unsigned byte that follows them.
                bundle.putFloatArray("camera_tracking_rect", new float[]{dataBuffer.getFloat(payloadOffset(12)),
                        dataBuffer.getFloat(payloadOffset(16)), dataBuffer.getFloat(payloadOffset(20)), dataBuffer.getFloat(payloadOffset(24))});
                bundle.putInt("camera_tracking_status", dataBuffer.get(payloadOffset(28)) & 0xFF);
                break;

            case 32:
                intent = new Intent();
                bundle = new Bundle();
                // Position and velocity are six consecutive floats starting at payload offset 4.
                float x_position = dataBuffer.getFloat(payloadOffset(4));
                float y_position = dataBuffer.getFloat(payloadOffset(8));
                float z_position = dataBuffer.getFloat(payloadOffset(12));
                float vx_position = dataBuffer.getFloat(payloadOffset(16));
                float vy_position = dataBuffer.getFloat(payloadOffset(20));
                float vz_position = dataBuffer.getFloat(payloadOffset(24));
                bundle.putFloat("drone_data_x_position", x_position);
                bundle.putFloat("drone_data_y_position", y_position);
                bundle.putFloat("drone_data_z_position", z_position);
                bundle.putFloat("drone_data_vx_position", vx_position);
                bundle.putFloat("drone_data_vy_position", vy_position);
                bundle.putFloat("drone_data_vz_position", vz_position);
                intent.setAction("com.fentarel.android.action.MSG_ID_LOCAL_POSITION_NED");
                break;

            case 33:
                intent = new Intent();
                bundle = new Bundle();
                int latitude = dataBuffer.getInt(payloadOffset(4));
                int longitude = dataBuffer.getInt(payloadOffset(8));
                int altitude = dataBuffer.getInt(payloadOffset(12));
                int relative_altitude = dataBuffer.getInt(payloadOffset(16));
                // Velocities are signed 16-bit values widened to int, so negative speeds keep
                // their sign.
                int g_vx = dataBuffer.getShort(payloadOffset(20));
                int g_vy = dataBuffer.getShort(payloadOffset(22));
                int g_vz = dataBuffer.getShort(payloadOffset(24));
                bundle.putInt("drone_data_latitude", latitude);
                bundle.putInt("drone_data_longitude", longitude);
                bundle.putInt("drone_data_altitude", altitude);
                bundle.putInt("drone_data_relative_altitude", relative_altitude);
                bundle.putInt("drone_data_vx", g_vx);
                bundle.putInt("drone_data_vy", g_vy);
                bundle.putInt("drone_data_vz", g_vz);
                intent.setAction("com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT");
                break;

            case 253:
                intent = new Intent();
                bundle = new Bundle();
                int severity = dataBuffer.get(payloadOffset(0)) & 0xFF;
                // The text length is frame byte 1 minus the one severity byte, never below 0. It
                // is then cut to what the frame holds after payload offset 1. With byte 1 = 20 and
                // a 40-byte frame, 19 bytes are copied (29 remain). With a 25-byte frame only 14
                // are copied, and the rest of the array stays zero, which becomes NUL characters
                // in the string.
                byte[] text = new byte[Math.max((packet[1]& 0xFF) - 1, 0)];
				int copySize = text.length;
				if (copySize > packet.length - payloadOffset(1)){
					copySize = packet.length - payloadOffset(1);
				}
				System.arraycopy(packet, payloadOffset(1), text, 0, copySize);
				try {
					String status_text = new String(text, "US-ASCII");
	                bundle.putInt("drone_data_status_severity", severity);
	                bundle.putString("drone_data_status_text", status_text);
	                intent.setAction("com.fentarel.android.action.MSG_ID_STATUSTEXT");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                break;

            case 9002:
                intent = new Intent();
                bundle = new Bundle();
        		// Read as a signed int and then widened, so an alert word with its top bit set
        		// arrives as a negative long. Temperature stays signed; the other 16-bit fields
        		// are masked to unsigned.
        		long drone_data_battery_alert = dataBuffer.getInt(payloadOffset(0));
        		int drone_data_battery_total_capacity = dataBuffer.getShort(payloadOffset(4)) & 0xFFFF;
        		int drone_data_battery_remain_capacity = dataBuffer.getShort(payloadOffset(6)) & 0xFFFF;
        		int drone_data_battery_remain_soc = dataBuffer.getShort(payloadOffset(8)) & 0xFFFF;
        		short drone_data_battery_cur_temperature = dataBuffer.getShort(payloadOffset(10));
        		int drone_data_battery_total_voltage = dataBuffer.getShort(payloadOffset(12)) & 0xFFFF;
        		int drone_data_battery_voltage_cell_1 = dataBuffer.getShort(payloadOffset(16)) & 0xFFFF;
        		int drone_data_battery_voltage_cell_2 = dataBuffer.getShort(payloadOffset(18)) & 0xFFFF;
        		int drone_data_battery_voltage_cell_3 = dataBuffer.getShort(payloadOffset(20)) & 0xFFFF;
        		int drone_data_battery_cycle_num = dataBuffer.getShort(payloadOffset(42)) & 0xFFFF;
        		int drone_data_battery_on_off = dataBuffer.get(payloadOffset(28)) & 0xFF;
				bundle.putInt("drone_data_battery_total_capacity", drone_data_battery_total_capacity);
				bundle.putInt("drone_data_battery_remain_capacity", drone_data_battery_remain_capacity);
				bundle.putInt("drone_data_battery_remain_soc", drone_data_battery_remain_soc);
				bundle.putInt("drone_data_battery_cur_temperature", drone_data_battery_cur_temperature);
				bundle.putInt("drone_data_battery_total_voltage", drone_data_battery_total_voltage);
				bundle.putInt("drone_data_battery_voltage_cell_1", drone_data_battery_voltage_cell_1);
				bundle.putInt("drone_data_battery_voltage_cell_2", drone_data_battery_voltage_cell_2);
				bundle.putInt("drone_data_battery_voltage_cell_3", drone_data_battery_voltage_cell_3);
				bundle.putLong("drone_data_battery_alert", drone_data_battery_alert);
				bundle.putInt("drone_data_battery_on_off", drone_data_battery_on_off);
				bundle.putInt("drone_data_battery_cycle_num", drone_data_battery_cycle_num);
                intent.setAction("com.fentarel.android.action.MSG_ID_GENERAL_INFO");
                break;

            case 323:
                intent = new Intent();
                bundle = new Bundle();
                // The id is NUL-ended within bytes 12 to 27; the value within bytes 28 to 155.
                String paramId = readParamExtId(packet);
                String paramValue = readParamExtValue(packet);
                Log.d(TAG, "MAVLINK_MSG_ID_PARAM_EXT_SET, id : " + paramId + ", value : " + paramValue);
                bundle.putString("drone_data_param_ext_set_id", paramId);
                bundle.putString("drone_data_param_ext_set_value", paramValue);
                intent.setAction("com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET");
                break;
            case 322:
                intent = new Intent();
                bundle = new Bundle();
                byte[] rtspflowcontrol_param_id = new byte[16];
				// The string uses the platform default charset. Only when its first 14 characters
				// match is a bitrate, the int at payload offset 20, put into the bundle. Other
				// names leave the bundle empty and set no action.
				System.arraycopy(packet, payloadOffset(4), rtspflowcontrol_param_id, 0, rtspflowcontrol_param_id.length);
				String ss = new String(rtspflowcontrol_param_id);
				if(ss.substring(0, 14).compareTo("CamRtspDebugBr") == 0)
				{
					int  current_bitrate = dataBuffer.getInt(payloadOffset(20));
					bundle.putInt("drone_data_rtsp_flow_control_denbug_info_bitrate", current_bitrate);
					intent.setAction("com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_VALUE_RTSPFC_DEBUG_INFO");
				}					
				break;
            default:
                break;
        }
        if(intent != null) {
            // The broadcast goes through LocalBroadcastManager, so it reaches only receivers
            // registered with it inside this app.
            intent.putExtras(bundle);
            broadcastManager.sendBroadcast(intent);
        }
	}

    /**
     * Copies at most 27 payload bytes into a zeroed buffer. The copy is limited by frame byte 1,
     * the same length byte case 253 reads, and by what the frame holds. Example: byte 1 = 40 and a
     * 52-byte frame give min(40, 27, 42) = 27, the whole record. With byte 1 = 20, only 20 bytes
     * are copied, so every field from index 20 on reads 0.
     */
    private StorageInformation parseStorageInformation(byte[] data){
		byte[] storageData = new byte[24+3];
		int copySize = Math.min(data[payloadOffset(-9)] & 0xff, storageData.length);
		copySize = Math.min(copySize, data.length - payloadOffset(0));
		if (copySize > 0) {
			System.arraycopy( data,payloadOffset(0) , storageData, 0, copySize );
		}
		ByteBuffer dataBuffer = ByteBuffer.wrap(storageData);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		StorageInformation storageInformation = new StorageInformation();
		// Masking with 0x7FFFFFFF clears the top bit, so the timestamp is never negative.
		storageInformation.setTimestamp(dataBuffer.getInt(0)& 0x7FFFFFFF);
		storageInformation.setTotal(dataBuffer.getFloat(0 +4));
		storageInformation.setUsed(dataBuffer.getFloat(0 +8));
		storageInformation.setRemaining(dataBuffer.getFloat(0 +12));
		storageInformation.setReserved(dataBuffer.getFloat(0 +16));
		storageInformation.setCapacity(dataBuffer.getFloat(0 +20));
		storageInformation.setStorageId((short)(dataBuffer.get(24)&0xff));
		storageInformation.setStorageCount((short)(dataBuffer.get(25)&0xff));
		storageInformation.setStorageStatus((short)(dataBuffer.get(26)&0xff));
		return storageInformation;
	}

    /**
     * 读取payload起始处的无符号16位命令ID
     * */
    private int readCommandId(byte[] receiveData) {
        // Example: bytes 0xD0 and 0x07 at indexes 10 and 11 read as 2000, the capture command that
        // dispatchMessage checks. A frame shorter than 12 bytes throws here, and frameListener
        // catches it.
        ByteBuffer dataBuffer = ByteBuffer.wrap(receiveData);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return dataBuffer
                .getShort(10) & 0xFFFF;
    }

    /**
     * 資料長度不足26時回傳null，
     * 否則從偏移26讀取字串直到'\0'為止
     * */
    private String readTrailingText(byte[] receiveData) {

        if (receiveData.length < 26)
        	return null;
        // The scan stops at the first NUL, two bytes before the frame's end, or at index 172 (26
        // plus 146), whichever comes first. A 60-byte frame with 'a', 'b', 'c', 0 at indexes 26 to
        // 29 yields "abc".
        int len = receiveData.length - 2;
        int lenLimit = 26 + 146;
        if (len > lenLimit)
            len = lenLimit;
        int k = 26;
        for (; k < len; k++) {
            if (receiveData[k] == 0)
                break;
        }
        return new String(receiveData, 26, k - 26);
    }

    private String readParamId(byte[] receiveData) {
        // Reads at most 16 bytes from index 14 up to the first NUL. The frame must reach index 29
        // unless a NUL comes earlier; otherwise the read throws and frameListener drops the frame.
        int k = 14, len = 30;
        for (; k < len; k++) {
            if (receiveData[k] == 0)
                break;
        }
        return new String(receiveData, 14, k - 14);
    }

    private String readParamName(byte[] receiveData) {
        // Same scheme as readParamId, over indexes 10 to 25.
        int k = 10, len = 26;
        for (; k < len; k++) {
            if (receiveData[k] == 0)
                break;
        }
        return new String(receiveData, 10, k - 10);
    }

    private String readParamExtId(byte[] receiveData) {
        // Same scheme over indexes 12 to 27, payload offsets 2 to 17.
        int k = 12, len = 28;
        for (; k < len; k++) {
            if (receiveData[k] == 0)
                break;
        }
        return new String(receiveData, 12, k - 12);
    }

    private String readParamExtValue(byte[] receiveData) {
        // Same scheme over indexes 28 to 155, up to 128 characters.
        int k = 28, len = 156;
        for (; k < len; k++) {
            if (receiveData[k] == 0)
                break;
        }
        return new String(receiveData, 28, k - 28);
    }

    /**
     * 可以把message設定為null，無效果
     * */
    private void reportResult(final Message message, final int httpStatus) {
        // Messages without a target handler are also skipped. resultCode is written into the
        // message's own data Bundle before sending. An exception from delivery is printed and not
        // passed on.
        if(message != null && message.getTarget() != null) {
            message.getData().putInt("resultCode", httpStatus);
            try {
                message.sendToTarget();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	private byte[] finalizeMessage(byte[] payload, int msgId, byte dstSysId) {
		// The private route SendTask uses; it draws from the same synchronized sequence counter as
		// the public wrappers.
		return finalize_mavlink_message_new(payload, msgId, dstSysId);
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The payload starts after a 10-byte header, so payloadOffset(4) is index 14. A negative
	 * argument reaches into the header: -9 gives index 1.
	 */
	private int payloadOffset(int off) {
		return off + 10;
	}
}
