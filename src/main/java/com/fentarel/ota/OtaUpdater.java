/*
 * Drives a firmware update of the remote controller through DroneClient in two calls. startUpdate
 * runs a serial queue of three commands: a type query, a version query, and a device-info command
 * built from both replies. Only when that queue succeeds does it hash the file and start
 * FileSender, which uploads the file in numbered 3500-byte chunks, one per acknowledgement,
 * reporting progress through the callback's onError. sendMd5 then sends the stored hash and polls
 * the controller's version until it answers. The updateFile and md5 fields carry state from
 * startUpdate to sendMd5, so sendMd5 has a hash to send only after startUpdate's checks succeed.
 */
package com.fentarel.ota;

import android.os.SystemClock;

import com.fentarel.callback.ResultCallback;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.model.ControllerVersion;
import com.fentarel.droneservice.model.DeviceInfo;
import com.fentarel.droneservice.command.DeviceInfoCommand;
import com.fentarel.droneservice.command.RawPayloadCommand;
import com.fentarel.droneservice.command.ResultTask;
import com.fentarel.droneservice.command.StringCommand;
import com.fentarel.droneservice.command.StringQueryCommand;
import com.fentarel.droneservice.command.ThreeStringQueryCommand;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.support.RcLog;
import com.fentarel.droneservice.support.SerialCommandQueue;
import fentarel.utils.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Firmware updater for the remote controller. It checks the controller, uploads the update file
 * and sends the file's MD5.
 *
 * Call {@link #startUpdate(File, ResultCallback)} to start update task.
 */

public class OtaUpdater {

    /**
     * Set by startUpdate, and cleared when the checks fail or time out and when sendMd5 is called.
     */
    private File updateFile;
    /**
     * Hash of the update file, filled after the checks succeed and sent by sendMd5; null before
     * that and after a failed check.
     */
    private String md5;


    /**
     * @return Connection status.
     */
    public boolean isConnected() {
        return DroneClient.getInstance().isConnected();
    }


    /**
     * Queries the remote controller's type.
     * NOT the any version information of remote controller.
     *
     * @param callback The callback's result has the controller's type.
     */
    public void queryControllerType(ResultCallback<String> callback) {
        // Wrapped so the request holds the callback only weakly; a null result or non-zero code
        // becomes onFailure, and a callback already collected gets nothing.
        DroneClient.getInstance().sendRequest(new StringQueryCommand(), new ResultCallback.WeakResultCallback<>(callback));
    }

    /**
     * Query controller version before update.
     *
     * @param callback Callback.
     */
    public void queryControllerVersion(final ResultCallback<ControllerVersion> callback) {
        DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), new ResultCallback.WeakResultCallback<>(callback));
    }


    /**
     * Throws at once if either argument is null; otherwise returns immediately, and results arrive
     * through callback: onFailure or onTimeout if a check fails, onError with percent values
     * during upload, then onSuccess(null) when every chunk is acknowledged.
     */
    public void startUpdate(final File updateFile, final ResultCallback<Void> callback) {

        if (updateFile == null || callback == null) {
            throw new RuntimeException("updateFile and callBack can not be null!!!");
        }
        AppLog.info("OTA_RC check begin");
        this.updateFile = updateFile;
        final DeviceInfo info = new DeviceInfo();
        // The file size goes into the device info's timestamp field.
        info.setTimestamp(updateFile.length());
        // The wrapper is queued empty and filled by the version handler, so the third command can
        // carry data from the second reply; this works only because the queue sends one command
        // after another.
        final SerialCommandQueue.WrapperCommand wrapperCommand = new SerialCommandQueue.WrapperCommand();
        // setContinueOnError(false) stops the queue at the first failed step instead of sending
        // the rest.
        SerialCommandQueue.create().setContinueOnError(false)
                .enqueue(new StringQueryCommand(), new ResponseHandler<Result<String>>() {
                    @Override
                    public void onSuccess(Result<String> result) {
                        RcLog.debug("GetControllerType.onSuccess");
                        AppLog.info("OTA_RC get controller type code:" + result.getCode() + " type:" + result.getContext());
                        if (result.getCode() == 0) {
                            info.setFirmware(result.getContext());
                        } else {
                            // A non-zero code throws instead of recording the type, so the device
                            // info is never completed from a rejected reply.
                            throw new RuntimeException("GetControllerType error:" + result.getCode());
                        }
                    }
                }).enqueue(new ThreeStringQueryCommand(), new ResponseHandler<Result<ControllerVersion>>() {
            @Override
            public void onSuccess(Result<ControllerVersion> result) {
                RcLog.debug("GetControllerVersion.onSuccess");
                ControllerVersion version;
                // The assignment inside the condition takes the context only after the null and
                // code checks pass.
                if (result != null && result.getCode() == 0 && (version = result.getContext()) != null) {
                    AppLog.info("OTA_RC GetControllerVersion code:" + result.getCode() + " vsersion:" + result.getContext());
                    RcLog.debug("controller version:" + version.toString());
                    info.setSerial(version.getMcuVersion());
                    info.setModel(version.getFirmwareVersion());
                    info.setName(version.getHardwareVersion());
                    // The hardware field is set to a fixed file name, not to a value from the
                    // reply.
                    info.setHardware("update.lzo");

                    wrapperCommand.setWrapped(new DeviceInfoCommand(info));
                } else {
                    throw new RuntimeException("GetControllerVersion error:" + (result == null ? "no reply" : result.getCode()));
                }
            }
        }).enqueue(wrapperCommand, new ResponseHandler() {
            @Override
            public void onSuccess(Result result) {
                RcLog.debug("StartUpdate.onSuccess");
                AppLog.info("OTA_RC StartUpdate.onSuccess");
            }
        }).setFinalCallback(new ResultCallback.WeakResultCallback<Void>(callback) {
            @Override
            public void onSuccess(Result<Void> result) {
                RcLog.debug("onFinished.onSuccess");
                // The whole file is hashed before the upload begins; an unreadable file yields an
                // empty string.
                md5 = computeMd5(OtaUpdater.this.updateFile);
                AppLog.info("OTA_RC check end success ,md5=" + md5);
                // The sender gets the caller's callback directly and uses it for progress,
                // completion and failure.
                FileSender fileSender = new FileSender(OtaUpdater.this.updateFile, callback);
                fileSender.start();
            }

            @Override
            public void onError(int errorCode) {
                RcLog.debug("onFinished...onError:" + errorCode);
                AppLog.error("OTA_RC check end failed:" + errorCode);
                // Clearing both fields means a later sendMd5 carries no hash from this run.
                OtaUpdater.this.updateFile = null;
                md5 = null;
                callback.onFailure();
            }

            @Override
            public void onTimeout() {
                RcLog.debug("onFinished...onTimeout");
                AppLog.error("OTA_RC check end failed timeout");
                OtaUpdater.this.updateFile = null;
                md5 = null;
                callback.onTimeout();
            }
        }).sendNext();
    }

    /**
     * Clears updateFile and sends the stored MD5. Once that is accepted it waits five seconds,
     * then queries the version and passes it to callback; a timeout or error on the MD5 send
     * itself ends with onTimeout or onFailure.
     */
    public void sendMd5(final ResultCallback<ControllerVersion> callback) {
        updateFile = null;
        DroneClient.getInstance().sendRequest(new StringCommand(md5), new ResponseHandler() {
            @Override
            public void onSuccess(Result result) {
                super.onSuccess(result);
                RcLog.debug("start updating....");
                AppLog.info("OTA_RC send md5 success ,start get RC version");
                // Blocks the thread that delivers this reply for five seconds before the version
                // is asked for.
                SystemClock.sleep(5 * 1000);
                DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), new ResponseHandler<Result<ControllerVersion>>() {
                    @Override
                    public void onSuccess(Result<ControllerVersion> versionResult) {
                        if (versionResult.getCode() == 0) {
                            AppLog.info("OTA_RC get RC version onSuccess");
                            callback.onSuccess(versionResult.getContext());
                        } else {
                            AppLog.error("OTA_RC get RC version response reject:" + versionResult.getCode());
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        AppLog.error("OTA_RC get RC version onTimeout");
                        // A timeout is folded into the error path with code 111, so both retry the
                        // same way.
                        this.onError(111);   // 失败重试
                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                        // Each error waits two seconds and resends the same query with this
                        // handler; there is no retry count, so it repeats until some reply
                        // arrives.
                        SystemClock.sleep(2000L);
                        AppLog.error("OTA_RC send md5 onError:" + errorCode + " continue to get RC version...");
                        DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), this); // 失败重试
                    }
                });
            }


            @Override
            public void onTimeout() {
                AppLog.error("OTA_RC send md5 onTimeout");
                callback.onTimeout();
            }

            @Override
            public void onError(int errorCode) {
                AppLog.error("OTA_RC send md5 onError:" + errorCode);
                callback.onFailure();
            }
        });


    }

    /**
     * Uploads the file as a chain of RawPayloadCommands and acts as its own response handler, so
     * each acknowledgement triggers the next chunk. seqNo starts at 0 and rises by one per
     * accepted chunk; a rejected, missing or timed-out reply resends the same chunk with the same
     * seqNo.
     */
    private static class FileSender extends ResultTask<Void> {
        private ResultCallback<Void> callback;
        private int seqNo;
        private byte[] buffer;
        private FileInputStream fileStream;
        private int chunkLen;
        private long sentBytes;
        /**
         * Consecutive failures for the current chunk; reset to 0 on every accepted chunk.
         */
        private int retryCount = 0;
        /**
         * Last percent reported, so progress is sent only when the integer value rises.
         */
        private int lastPercent;
        private long totalSize;

        FileSender(File updateFile, ResultCallback<Void> resultCallback) {
            totalSize = updateFile.length();
            try {
                RcLog.debug("路径：" + updateFile.getAbsolutePath() + "\t文件总大小:" + updateFile.length());
                fileStream = new FileInputStream(updateFile);
            } catch (FileNotFoundException e) {
                RcLog.error("文件未找到...", e);
                fileStream = null;
            }
            // Chunks are read into this fixed 3500-byte buffer; the last chunk may be shorter.
            buffer = new byte[3500];
            callback = resultCallback;


        }

        /**
         * Also drops the callback, so this must be the last step of a finished or failed upload.
         */
        private void closeStream() {

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                }
            }
            callback = null;
        }


        public void start() {

            RcLog.debug("开始上传升级文件...");
            AppLog.info("OTA_RC 开始上传文件");
            if (fileStream == null) {
                RcLog.debug("文件流读取失败...");
                AppLog.error("OTA_RC 文件流读取失败");
                // A file that could not be opened fails here, before anything is sent.
                callback.onFailure();
                closeStream();
            } else {
                sendChunk(false);
            }
        }

        private void sendChunk(boolean resendLast) {
            try {
                if (resendLast) {
                    RcLog.debug("上次发送失败,重发...");
                    AppLog.info("OTA_RC 上次发送失败 重发...");
                    // A resend reuses the buffer and chunkLen from the last read; sentBytes is not
                    // added again, so progress does not move.
                    DroneClient.getInstance().sendRequest(new RawPayloadCommand(seqNo, buffer, 0, chunkLen), this);
                } else {
                    chunkLen = fileStream.read(buffer);
                    if (chunkLen > 0) {
                        DroneClient.getInstance().sendRequest(new RawPayloadCommand(seqNo, buffer, 0, chunkLen), this);
                        // sentBytes counts bytes sent, not yet bytes acknowledged.
                        sentBytes += chunkLen;
                        // For example, with totalSize 10000, the first chunk gives 3500*100/10000
                        // = 35 and 35 is reported; the long multiply keeps large files from
                        // overflowing.
                        int tmpPc = (int) (sentBytes * 100 / totalSize);
                        if (tmpPc > lastPercent) {
                            lastPercent = tmpPc;
                            callback.onError(lastPercent);
                        }
                        RcLog.debug(String.format("发送:%d\tseq:%d", chunkLen, seqNo));
                    } else {
                        RcLog.debug("发送完成!");
                        AppLog.info("OTA_RC 发送完成");
                        callback.onSuccess(null);
                        closeStream();
                    }

                }
            } catch (Exception e) {
                callback.onFailure();
                AppLog.error("OTA_RC sendBuf got exception");
                closeStream();
            }
        }


        @Override
        public void onSuccess(Result<Void> result) {
            RcLog.debug("send UpdateFile onSuccess:" + (result == null ? "null" : String.valueOf(result.getCode())));
            // A null result is treated as a failure with code 254.
            int resCode = 254;
            if (result != null && (resCode = result.getCode()) == 0) {
                retryCount = 0;
                seqNo++;
                sendChunk(false);   //发下一个包
            } else {
                AppLog.error("OTA_RC upload pack error resCode:" + resCode);
                this.onError(resCode);  // 不期望的响应 重试
            }
        }

        @Override
        public void onTimeout() {
            AppLog.error("OTA_RC upload pack onTimeout");
            this.onError(111);    //失败重试
        }

        @Override
        public void onError(final int errorCode) {

            RcLog.debug(String.format("send UpdateFile error:%d,trycount:%d", errorCode, retryCount));
            AppLog.error("OTA_RC upload onError errorCode:" + errorCode);
            // Because the check comes before the increment, a chunk is resent at most three times,
            // four attempts in all, before onFailure.
            if (retryCount >= 3) {
                callback.onFailure();
                closeStream();
            } else {
                retryCount++;
                sendChunk(true);
            }

        }
    }


    /**
     * Returns an empty string for a null file or for any read or digest error.
     */
    private static String computeMd5(File file) {
        if (file == null) {
            return "";
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Signum 1 reads the digest bytes as an unsigned number, so the hex text has no minus
        // sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // toString(16) drops leading zeros, so the text is right-aligned to 32 characters and the
        // spaces become '0'; for example, a 31-digit hex value gets one leading 0.
        return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
    }
}
