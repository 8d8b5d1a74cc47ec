/*
 * Uploads a local file to the drone over one of two links: the RC link through DroneClient when it
 * reports connected at construction, or else a TCP socket to the drone address. initUpload checks
 * the file, clears the previous upload's state, opens the link, and starts a sender thread that
 * drains sendQueue and a receiver thread that decodes responses into receiveQueue. upload then
 * steps through a handshake: it sends the target name, streams the file in blocks plus an end mark
 * once the name is acknowledged, sends a rename after the achieved ack when a target name is set,
 * and finishes on the rename ack. Progress goes to the listener from the sender thread, by bytes
 * written, until the first middle ack; after that it comes from the offsets in those acks.
 * initUpload must succeed before upload, and close stops both threads and releases the socket.
 */
package com.fentarel.android.ob.ota;

import android.os.SystemClock;
import android.util.Log;

import fentarel.android.ota.callback.SimpleResultCallback;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.android.sdk.util.ByteUtils;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.protocol.analysis.AbstractAnalyzer;
import com.fentarel.droneservice.protocol.analysis.Request;
import fentarel.utils.log.AppLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide singleton, so every upload shares one set of queues, counters and flags, and
 * initUpload resets the per-upload parts.
 */
public class FileUploadConnection {
    /**
     * Capacity of both queues; offer returns false once 10000 packets are waiting, and callers
     * either log that or ignore it.
     */
    private final int queueCapacity = 10000;
    /**
     * Set once the TCP connection to host, port OtaConfig.uploadPort (9801), is up.
     */
    public boolean connected = false;
    /**
     * Used as the DroneClient write port and as the Request id on the RC link; the TCP socket
     * connects to OtaConfig.uploadPort instead.
     */
    public final int port = 9801;
    /**
     * Payload bytes per file-data packet; the encoded packet adds UploadPacket.HEADER_SIZE on top.
     */
    public final int blockSize = 8000;  // 8000 bytes
    /**
     * Used both as the socket read timeout in milliseconds and as an idle limit counted in 100 ms
     * polls by upload, where 3000 polls is about 300 s.
     */
    public final int socketTimeout = 3000; //3s
    /**
     * Idle limit in upload polls of about 100 ms each, so 200 polls is about 20 s without a
     * response.
     */
    public final int shortWait = 200;
    /**
     * Set by handleResponse from the ack type; upload switches on it to choose the next step.
     */
    public enum UploadStatus {
        OTA_NONE, OTA_NAME_DONE, OTA_ACHIEVED, OTA_RENAME_DONE, OTA_BROKEN, OTA_CRC_ERR
    }

    private Socket socket = null;
    /**
     * Read by the sender and receiver loops on other threads, hence volatile; close clears it so
     * both loops end at their next check.
     */
    private volatile boolean running = false;
    /**
     * Only the constructor sets this, so the link choice is fixed for the life of the singleton.
     */
    private boolean rcConnected = false;
    private boolean initialized = false;
    /**
     * Written by the file reader thread and read by sendFileContent after join.
     */
    private boolean fileSent = false;
    /**
     * Set by the first TYPE_ACK_FILEDATA_MIDDLE; from then on the sender stops reporting progress
     * and upload uses the short idle limit.
     */
    private boolean ackReceived = false;
    /**
     * Sequence passed to encode; it is incremented when name and finish packets are built and
     * again each time the sender thread writes a packet.
     */
    private int fileUploadSeq = 0;
    private int progress = 0;
    private String fileName = null;
    private String targetName = null;
    private long fileLength = 0;
    /**
     * Counts idle 100 ms polls in upload; resetWait zeroes it whenever a response is handled.
     */
    private int waitCounter = 0;
    private int waitLimit = 0;
    private File file = null;
    private DataOutputStream socketOut = null;
    private DataInputStream socketIn = null;
    private DroneClient rcService = null;
    private SimpleResultCallback progressListener;
    private LinkedBlockingQueue<UploadPacket> sendQueue = null;
    private LinkedBlockingQueue<UploadPacket> receiveQueue = null;

    /**
     * Zero means no error; the sender sets 5 after repeated RC write failures, handleResponse sets
     * 6 to 9 from error acks, and upload returns it when non-zero.
     */
    private int errorCode = 0;

    private static FileUploadConnection instance;

    /**
     * Lazily created under the class lock so concurrent first calls get the same instance.
     */
    public synchronized static FileUploadConnection getInstance() {
        if (instance == null) {
            instance = new FileUploadConnection();
        }
        return instance;
    }

    private void setProgress(int percentage) {
        progress = percentage;
    }

    /** The drone's address from the drone-address setting (DroneLink). */
    public final String host = DroneLink.getInstance().getIpAddress();
    private final String tag = "FileUploadConnection";

    /**
     * Reset to OTA_NONE at the start of each upload call.
     */
    private UploadStatus status = UploadStatus.OTA_NONE;

    /**
     * Runs on its own thread started by initUpload, which polls connected; an IOException while
     * connecting or opening streams leaves connected false so initUpload gives up.
     */
    private Runnable connectTask = new Runnable() {
        public void run() {
            synchronized (this) {
                try {
                    socket = new Socket(host, fentarel.android.ota.OtaConfig.uploadPort);
                    // With this read timeout, the receiver's blocking read throws
                    // SocketTimeoutException every 3 s, which lands in its IOException branch and
                    // loops back to recheck running.
                    socket.setSoTimeout(socketTimeout);
                    if (socket.isConnected()) {
                        Log.d(tag, "TCP connection established");
                        connected = true;
                        socketOut = new DataOutputStream(socket.getOutputStream());
                        socketIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    } else {
                        Log.d(tag, "TCP connection can't establish");
                        connected = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    connected = false;
                }
            }
        }
    };

    /**
     * Sender loop shared by both links: takes packets in queue order, writes each whole buffer,
     * counts file payload bytes toward progress and paces writes with short sleeps; returning from
     * run ends all sending for this upload.
     */
    private Runnable sendTask = new Runnable() {
        public void run() {
            synchronized (this) {
                // Read once as the denominator for the progress percentage.
                long totalLen = file.length();
                long sentLen = 0;
                int percentage = 0;
                int sleepTime;

                while (running) {
                    // An empty queue sleeps 30 ms and loops, so the thread keeps rechecking
                    // running while the reader thread fills the queue.
                    if (sendQueue.size() <= 0) {
                        sleepTime = 30;
                        SystemClock.sleep(sleepTime);
                        continue;
                    }

                    UploadPacket sending = sendQueue.poll();
                    if (sending == null) {
                        continue;
                    }
                    AppLog.info("OTA_DRONE send pack through "+(rcConnected?"RC":"Wifi"));
                    if (rcConnected) {
                        sleepTime = 2;
                        ((Buffer) sending.buffer).position(0);
                        byte[] data_to_send = new byte[sending.buffer.limit()];
                        sending.buffer.get(data_to_send);

                        // writeBytes returning -1 is a failure; the packet is retried every 50 ms,
                        // and after more than 100 retries (about 5 s) errorCode becomes 5 and the
                        // sender thread exits.
                        if (DroneClient.getInstance().writeBytes(port, data_to_send) == -1) {
                            Log.d(tag, "AOA sent failed");
                            int count = 0;
                            while (DroneClient.getInstance().writeBytes(port, data_to_send) == -1) {
                                count++;
                                SystemClock.sleep(50); // 0.05s
                                if (count > 100) {
                                    Log.d(tag, "AOA sent failed for times:" + count);
                                    AppLog.error("OTA_DRONE send data failed for %d times",count);
                                    errorCode = 5;
                                    return;
                                }
                            }
                            AppLog.info("OTA_DRONE retry send data success fileUploadSeq:"+fileUploadSeq);
                            // On this retry path sentLen still grows, but fileUploadSeq and the
                            // progress callback are left as they are.
                            if (sending.type == PacketType.TYPE_FILE_DATA) {
                                // Only file-data packets count, and only their payload: a full
                                // block adds 8000 whatever the header size.
                                sentLen += data_to_send.length - UploadPacket.HEADER_SIZE;
                            }
                        } else {
                            fileUploadSeq++;
                            AppLog.info("OTA_DRONE send pack fileUploadSeq:"+fileUploadSeq);
                            if (fileUploadSeq % 1000 == 0) {
                                Log.d(tag, "aoa sent file seq:" + fileUploadSeq + " size:" + data_to_send.length);
                            }
                            if (sending.type == PacketType.TYPE_FILE_DATA) {
                                sentLen += data_to_send.length - UploadPacket.HEADER_SIZE;
                            }

                            // For example sentLen 4000 of totalLen 16000 gives 25.
                            int fileUploadPercentage = (int)(sentLen * 100 / totalLen);
                            // Reported only when the value grows and before any middle ack, so the
                            // listener sees at most one call per whole percent.
                            if (fileUploadPercentage > percentage && !ackReceived) {
                                percentage = fileUploadPercentage;
                                if (percentage > 100) {
                                    percentage %= 100;
                                }

                                if (progressListener != null) {
                                    progressListener.onProgress(percentage);
                                }
                            }
                        }

                        // RC writes normally wait 2 ms between packets, slowed to 10 ms while
                        // under 2% with no ack yet.
                        if (percentage < 2 && !ackReceived) {
                            sleepTime = 10;
                        }

                        SystemClock.sleep(sleepTime);
                    } else {
                        // TCP path; connected is cleared only by initUpload or a failed connect,
                        // so this checks that this upload's socket came up.
                        if (!connected) {
                            Log.d(tag, "Fatal: Socket connection lost, Please re-try again");
                            AppLog.error("OTA_DRONE isTCPConnected false");
                            return;
                        }

                        try {
                            ((Buffer) sending.buffer).position(0);
                            byte[] data_to_send = new byte[sending.buffer.limit()];
                            sending.buffer.get(data_to_send);
                            // Writes exactly limit bytes, matching the copied array.
                            socketOut.write(data_to_send, 0, sending.buffer.limit());
                            socketOut.flush();
                            fileUploadSeq++;
                            Log.d(tag, "socket sent file seq:" + fileUploadSeq + " size:" + data_to_send.length);
                            AppLog.info("OTA_DRONE send pack fileUploadSeq:"+fileUploadSeq);
                            if (sending.type == PacketType.TYPE_FILE_DATA) {
                                sentLen += data_to_send.length - UploadPacket.HEADER_SIZE;
                            }

                            int fileUploadPercentage = (int)(sentLen * 100 / totalLen);
                            if (fileUploadPercentage > percentage && !ackReceived) {
                                percentage = fileUploadPercentage;
                                if (percentage > 100) {
                                    percentage %= 100;
                                }

                                if (progressListener != null) {
                                    progressListener.onProgress(percentage);
                                }
                            }
                        } catch (IOException e) {
                            Log.d(tag, "IOExcetion when do tcp sent" + e.getMessage());
                            AppLog.error("OTA_DRONE IO error");
                            return;
                        }

                        // TCP writes wait 3 ms between packets, or 10 ms while under 2% with no
                        // ack yet.
                        sleepTime = 3;
                        if (percentage < 2 && !ackReceived) {
                            sleepTime = 10;
                        }

                        SystemClock.sleep(sleepTime);
                    }
                }
            }
        }
    };

    /**
     * Receiver for the TCP link only; on the RC link responses come through the Request handler
     * registered in initUpload, so this thread returns at once.
     */
    private Runnable receiveTask = new Runnable() {
        public void run() {
            synchronized (this) {
                if (rcConnected) {
                    Log.d(tag, "RC handling need not run this thread");
                    AppLog.error("OTA receive pack failed reason:RC disconnected");
                    return;
                }

                int len;
                while (running) {
                    if (!connected) {
                        Log.d(tag, "Fatal: Socket connection lost, Please re-try again");
                        AppLog.error("OTA receive pack failed reason:socket disconnected");
                        return;
                    }

                    // Each read fills a fresh 64-byte buffer and is decoded as one response
                    // packet; reads shorter than the header are skipped.
                    byte[] buf = new byte[64];
                    try {
                        len = socketIn.read(buf);
                        Log.d(tag, "received: " + len);
                        // A timeout or an error only restarts the loop. The thread ends when
                        // running or connected is false, or when the peer closes the stream.
                        if (len < 0) {
                            AppLog.error("OTA receive pack failed reason:socket closed by peer");
                            return;
                        }
                        // Zero bytes read carries no packet, so the loop simply reads again.
                        if (len == 0) {
                            continue;
                        }
                    } catch (SocketException ex) {
                        Log.d(tag, "socket maybe closed");
                        AppLog.exception(ex,"OTA receive pack error");
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppLog.exception(e,"OTA receive pack error");
                        continue;
                    }

                    Log.d(tag, "received content");
                    if (len < UploadPacket.HEADER_SIZE) {
                        if (!running) {
                            Log.d(tag, "Already exit thread, just return");
                            AppLog.error("OTA receive pack failed ,head size error");
                            return;
                        }

                        AppLog.info("OTA receive pack failed ,head size problem ,skip");
                        Log.d(tag, "Failed receive pack for error response, len=" + len);
                        continue;
                    }

                    // Only packets that decode with isMsgOK reach receiveQueue, and a full queue
                    // drops the packet because the offer result is ignored here.
                    UploadPacket resp = new UploadPacket(buf, len);
                    resp.decode();
                    if(resp.buffer != null)AppLog.info("OTA receive pack array:"+ ByteUtils.bytesToHex(resp.buffer.array()));
                    else AppLog.error("OTA receive pack array null");
                    if (resp.isMsgOK) {
                        receiveQueue.offer(resp);
                    } else {
                        Log.d(tag, "error msg" + resp.buffer);
                        AppLog.error("OTA receive pack error ,resp.isMsgOK = false");
                    }

                    // Sleeps 30 ms between reads.
                    SystemClock.sleep(30);
                } //while(running)
            }
        }
    };

    /**
     * Both queues are created once here and reused; the link is chosen from whether DroneClient
     * reports connected at this moment.
     */
    private FileUploadConnection() {
        receiveQueue = new LinkedBlockingQueue<UploadPacket>(queueCapacity);
        sendQueue = new LinkedBlockingQueue<UploadPacket>(queueCapacity);

        rcService = DroneClient.getInstance();
        if (rcService != null && rcService.isConnected()) {
            rcConnected = true;
        } else {
            rcConnected = false;
        }

        Log.d(tag, "is RC connected: " + rcConnected);
    }

    /**
     * Prepares an upload and returns true once the link is ready and the threads run; it returns
     * false for a missing or non-regular file, a null fileName, or a TCP connect that does not
     * finish in time.
     */
    public boolean initUpload(String filePath, String fileName, String targetName, SimpleResultCallback progressListener) {
        this.progressListener = progressListener;
        // The File object is kept when the path is unchanged and replaced otherwise.
        if (file != null) {
            if (!file.getPath().equals(filePath)) {
                file = new File(filePath);
            }
        } else {
            file = new File(filePath);
        }

        // Makes the file readable by all users, not just the owner.
        file.setReadable(true, false);
        this.fileName = fileName;
        this.targetName = targetName;
        Log.d(tag, "Init: " + this.fileName + ":" + this.targetName);
        if (!file.exists() || (!file.isFile())) {
            Log.d(tag, "init: File is not existed or it not a file");
            return false;
        }

        fileLength = file.length();
        Log.d(tag, "uploadFile length is " + fileLength);
        if (fileName == null) {
            Log.d(tag, "init: File Name should not empty");
            return false;
        }

        // Leftover packets from an earlier upload would otherwise be sent again or taken as this
        // upload's acks.
        receiveQueue.clear();
        sendQueue.clear();
        // The instance is shared by every upload, so the previous upload's state is cleared.
        ackReceived = false;
        errorCode = 0;
        // Cleared so the wait below only succeeds once this upload's connectTask connects.
        connected = false;

        AppLog.info("OTA_DRONE upload type:"+(rcConnected?"RC":"Wifi"));
        // The wait is 100 ms plus up to six more 100 ms polls, about 700 ms in all, before the
        // attempt counts as failed.
        if (!rcConnected) {
            new Thread(connectTask).start();
            SystemClock.sleep(100);
            int i = 0;
            while (!connected) {
                SystemClock.sleep(100);
                if (++i > 5) {
                    Log.d(tag, "tcp init failed");
                    initialized = false;
                    AppLog.error("OTA_DRONE wifi upload socket open error");
                    return false;
                }
            }
        } else {
            // responses arrive through the RC link instead of the socket
            DroneClient.getInstance().sendMessage(new Request() {
                // Packets shorter than the header are ignored; longer ones are decoded like socket
                // responses and queued when isMsgOK, logging when the queue is full.
                @Override
                public void handle(AbstractAnalyzer.Packet packet) {
                    byte[] pRec =packet.getData();
                    if (packet.getDataLength() >= UploadPacket.HEADER_SIZE) {
                        UploadPacket resp = new UploadPacket();
                        resp.setData(pRec,packet.getDataLength());

                        resp.decode();
                        if(resp.buffer != null)AppLog.info("OTA receive pack array:"+ ByteUtils.bytesToHex(resp.buffer.array()));
                        else AppLog.error("OTA receive pack array null");
                        if (resp.isMsgOK) {
                            if (!receiveQueue.offer(resp)) {
                                Log.d(tag, "Insert resplist failed");
                                AppLog.error("OTA_DRONE resp offer error ,list is full");
                            }
                        } else {
                            Log.d(tag, "Pass_Failed");
                            AppLog.error("OTA_DRONE resp isMsgOK false");
                        }
                    }
                }

                // The id equals the port used for writeBytes, so replies on that port reach this
                // handler.
                @Override
                public int getId() {
                    return port;
                }

                @Override
                public void onError(Throwable e) {
                    Log.d(tag, "Error happened" + e.getMessage());
                    AppLog.exception(e,"OTA_DRONE catch error");
                }
            });

        }

        // running must be true before the threads start or their loops would exit at once; the
        // sequence reset happens while sendQueue is still empty, so no packet has used it yet.
        running = true;
        new Thread(sendTask).start();
        new Thread(receiveTask).start();
        Log.d(tag, "tcp init success");
        fileUploadSeq = 0;
        initialized = true;
        return true;
    }

    /**
     * Stops both loops and closes the streams, then the socket if connected; it returns false only
     * when closing the socket throws, and connected is left for the next initUpload to reset.
     */
    public boolean close() {
        running = false;
        if (socketOut != null) {
            try {
                socketOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socketIn != null) {
            try {
                socketIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (connected) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Maps an ack to a status and, for error acks, an errorCode; it returns false only for an id
     * it does not know, and leaves status unchanged for middle acks and for echoes of outgoing
     * types.
     */
    private boolean handleResponse(UploadPacket pack) {
        // Only the low 16 bits of type carry the packet id.
        int packId = pack.type & 0x0000FFFF;
        if (packId == PacketType.TYPE_ACK_FILE_NAME) {
            status = UploadStatus.OTA_NAME_DONE;
        } else if (packId == PacketType.TYPE_ACK_FILE_ACHIEVED) {
            status=UploadStatus.OTA_ACHIEVED;
        } else if (packId == PacketType.TYPE_ACK_FILE_RENAME) {
            status= UploadStatus.OTA_RENAME_DONE;
        } else if (packId == PacketType.TYPE_ACK_FILE_BROKEN) {
            status=UploadStatus.OTA_BROKEN;
            errorCode = 7;
        } else if (packId == PacketType.TYPE_ACK_FILE_ABORTED) {
            status=UploadStatus.OTA_BROKEN;
            errorCode = 8;
        } else if (packId == PacketType.TYPE_ACK_WRONG_MSG_ID) {
            status=UploadStatus.OTA_BROKEN;
            errorCode = 6;
            Log.d(tag, "wrong msg id " + packId);
        } else if (packId == PacketType.TYPE_ACK_CRC_ERROR) {
            status=UploadStatus.OTA_CRC_ERR;
            errorCode = 9;
        } else if (packId == PacketType.TYPE_ACK_FILEDATA_MIDDLE) {
            // A middle ack reports how far the drone has got; for example offset 5000 of
            // fileLength 20000 passes 25 to onErrorCode.
            int fileOffset = pack.offset;
            Log.d(tag, "TYPE_ACK_FILEDATA_MIDDLE : " + fileOffset);
            if (!ackReceived ) {
                ackReceived = true;
            }

            // Each middle ack restarts the idle count, so a steady flow of them keeps upload
            // waiting.
            resetWait(shortWait);
            // Skips offsets past the file end, so the reported value stays within 0 to 100.
            if (fileLength >= fileOffset) {
                double percentage = ((double)fileOffset / (double)fileLength) * 100;
                if (percentage <= 100 && progressListener != null) {
                    progressListener.onErrorCode((int) percentage);
                }
            }
        } else if (packId == PacketType.TYPE_FILE_NAME ||
                packId == PacketType.TYPE_FILE_DATA ||
                packId == PacketType.TYPE_FILE_DATA_BEGIN ||
                packId == PacketType.TYPE_FILE_DATA_END ||
                packId == PacketType.TYPE_FILE_RENAME) {
            // Outgoing packet types echoed back are logged but still count as handled.
            Log.d(tag, "wrong msg id" + packId);
        } else {
            Log.d(tag, "parse head failed");
            return Boolean.valueOf(false);
        }

        Log.d(tag, "Now status:" + status);
        return Boolean.valueOf(true);
    }

    /**
     * Queues a name or rename packet; the length given to encode is one more than the name's byte
     * count, e.g. 6 for "a.bin", and the bytes use the platform default charset.
     */
    private boolean sendFileName(byte packId, String fileName) {
        UploadPacket req = new UploadPacket();
        int len = fileName.getBytes().length + 1;
        req.encode(packId, fileUploadSeq, fileName.getBytes(), len);
        if (req.isMsgOK) {
            fileUploadSeq++;
            Log.d(tag, "sent file name, type:" + packId);
            AppLog.info("OTA_DRONE send filename:"+fileName+" offer result:"+sendQueue.offer(req));
        } else {
            AppLog.error("OTA_DRONE send filename isMsgOK = false");
            return false;
        }

        return true;
    }

    /**
     * Reads the file on a separate thread that encodes blocks and queues them, then waits up to 5
     * s; it returns true only if the reader finished and set fileSent in that time.
     */
    private boolean sendFileContent() {
        fileSent = false;
        if (!file.canRead()) {
            Log.d(tag, "File can't be read.");
            return false;
        }

        Thread readerThread = new Thread() {
            public void run() {
                FileInputStream post;
                try {
                    post = new FileInputStream(file);
                } catch (IOException e) {
                    Log.d(tag, "exception happened");
                    fileSent = false;
                    AppLog.error("OTA_DRONE local file open failed");
                    return;
                }

                DataInputStream in = new DataInputStream(post);
                byte[] buf = new byte[blockSize];
                long total_len = file.length();
                Log.d(tag, "total len is: " + total_len);
                long send_len = 0;
                int blockCount = 0;
                int len = 0;
                int percent;

                AppLog.info("OTA_DRONE sending data");
                try {
                    // Each read yields one packet, so a 20000-byte file typically becomes blocks
                    // of 8000, 8000 and 4000.
                    while ((len = in.read(buf, 0, buf.length)) != -1) {
                        ++blockCount;
                        send_len += len;
                        percent = blockCount % 100;
                        UploadPacket req = new UploadPacket();
                        // The sequence is not advanced per block here; the sender thread
                        // increments it as each packet is written.
                        req.encode(PacketType.TYPE_FILE_DATA, fileUploadSeq, buf, len);
                        if (req.isMsgOK) {
                            // The offer is tried twice in a row, and the block fails only when
                            // both are refused by a full queue.
                            if (sendQueue.offer(req) || sendQueue.offer(req)) {
                                // Progress covers 5 to 95 while reading; for example 10000 of
                                // 20000 bytes gives 5 + 45 = 50.
                                setProgress((int) (5 + send_len * 90 / total_len));
                            } else {
                                AppLog.error("OTA_DRONE offer send data error");
                                in.close();
                                post.close();
                                fileSent = false;
                                return;
                            }
                        } else {
                            AppLog.error("OTA_DRONE offer send data isMsgOK=false");
                            Log.d(tag, "sent file data block failed:" + blockCount);
                            in.close();
                            post.close();
                            fileSent = false;
                            return;
                        }
                    }

                    Log.d(tag, "finish send file data");
                    in.close();
                    post.close();
                    fileSent = true;
                    AppLog.info("OTA_DRONE sending data success");
                } catch (IOException e) {
                    Log.d(tag, "exception happened");
                    fileSent = false;
                    AppLog.exception(e,"OTA_DRONE sending data exception");
                    try {
                        in.close();
                        post.close();
                    } catch (IOException errorTmp) {
                        errorTmp.printStackTrace();
                    }

                    return;
                }
            }
        };

        readerThread.start();
        try {
            // If reading takes longer than 5 s, fileSent is still false here and this call reports
            // failure while the reader keeps going.
            readerThread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        if (fileSent) {
            return true;
        }

        return false;
    }

    /**
     * Header-only packet with no payload, marking the end of the data or another stage given by
     * packId.
     */
    private boolean sendFinishMark(byte packId) {
        UploadPacket req = new UploadPacket();
        req.encode(packId, fileUploadSeq, null, 0);
        AppLog.info("OTA_DRONE send data finish isMsgOK:"+req.isMsgOK);
        if (req.isMsgOK) {
            fileUploadSeq++;
            Log.d(tag, "sent file data finished mark");
            sendQueue.offer(req);
        } else {
            return false;
        }

        return true;
    }

    // Returns 0 on success, otherwise an error code.
    public int upload() {
        // Runs the handshake on the caller's thread and returns 0 on success, 1 if not
        // initialised, 2 if the name packet fails, 3 if no data ack arrives in time after the name
        // ack, a non-zero errorCode when one was set, and 4 otherwise.
        if (!initialized) {
            Log.d(tag, "Not init file uplaod class");
            return 1;
        }

        status = UploadStatus.OTA_NONE;
        if (!sendFileName(PacketType.TYPE_FILE_NAME, targetName)) {
            Log.d(tag, "Failed send Name");
            return 2;
        }

        setProgress(5);
        // Allows about 300 s of idle polling for the first reply to the name.
        resetWait(socketTimeout);
        while (true) {
            if (receiveQueue.size() > 0) {
                UploadPacket pack = receiveQueue.poll();
                if (!handleResponse(pack)) {
                    Log.d(tag, "Unknown status" + status);
                } else {
                    // Middle acks only update progress and the idle count; the stage switch below
                    // runs for other acks.
                    if (PacketType.TYPE_ACK_FILEDATA_MIDDLE == (pack.type & 0x0000FFFF)) {
                        continue;
                    }

                    resetWait(socketTimeout);
                    Log.d(tag, "start upload file data:" + status);
                    boolean result;
                    switch (status) {
                        // After the name ack the whole file and the end mark are queued; result
                        // true keeps the loop waiting for the achieved ack.
                        case OTA_NAME_DONE:
                            result = sendFileContent();
                            Log.d(tag, "start upload file data: " + result);
                            if (result) {
                                Log.d(tag, "Send File Finished type");
                                result = sendFinishMark(PacketType.TYPE_FILE_DATA_END);
                                if (!result) {
                                    Log.d(tag, "Failed send data finished mark");
                                }
                            }
                            break;
                        // A non-null target name gets a rename step; its ack, OTA_RENAME_DONE,
                        // ends the upload.
                        case OTA_ACHIEVED:
                            if (targetName != null) {
                                result = sendFileName(PacketType.TYPE_FILE_RENAME, targetName);
                            } else {
                                Log.d(tag, "upload success:" + status);
                                setProgress(100);
                                return 0;
                            }
                            break;
                        case OTA_RENAME_DONE:
                            Log.d(tag, "upload success:" + status);
                            setProgress(100);
                            return 0;
                        case OTA_BROKEN:
                            result = false;
                            Log.d(tag, "error OTA broken");
                            AppLog.error("OTA upload error broken");
                            break;
                        case OTA_CRC_ERR:
                            result = false;
                            Log.d(tag, "CRC error");
                            AppLog.error("OTA upload CRC error");
                            break;
                        default:
                            result = false;
                            Log.d(tag, "unknown status");
                            AppLog.error("OTA upload CRC error currentStatus:"+status);
                            break;
                    }

                    // A successful step keeps waiting for the next ack, and a failed one leaves
                    // the loop to the error return.
                    if (result) {
                        continue;
                    }

                    Log.d(tag, "upload error:" + result);
                    AppLog.error("OTA upload failed");
                    break;
                }
            } else {
                // Each idle pass is about 100 ms, and waitLimit is recomputed here on every pass,
                // so resetWait mainly matters for zeroing the counter.
                SystemClock.sleep(100);
                // After the name ack with no data ack yet, the long limit (about 300 s) applies;
                // in every other state the short one (about 20 s) does.
                if (status == UploadStatus.OTA_NAME_DONE && !ackReceived) {
                    waitLimit = socketTimeout;
                } else {
                    waitLimit = shortWait;
                }

                waitCounter++;
                if (waitCounter >= waitLimit) {
                    Log.d(tag, "No response received at status:" + status);
                    // Still waiting for the first data ack after the name ack, so the result is 3.
                    if (status == UploadStatus.OTA_NAME_DONE && !ackReceived) {
                        return 3;
                    }

                    if (errorCode != 0) {
                        return errorCode;
                    }

                    break;
                }
            }
        }

        // Failure exits reset progress, then return errorCode if one was set, else 4.
        setProgress(0);
        if (errorCode != 0) {
            return errorCode;
        }

        return 4;
    }

    /**
     * Zeroes the idle counter and sets a new limit in 100 ms polls.
     */
    private void resetWait(int sleepSum) {
        waitCounter = 0;
        waitLimit = sleepSum;
    }
}
