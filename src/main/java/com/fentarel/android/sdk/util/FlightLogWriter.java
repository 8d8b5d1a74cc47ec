/*
 * Writes raw messages to a log file under external storage, each followed by its write time in
 * milliseconds as eight little-endian bytes. The file sits in FentarelPilot/FlyLog with a
 * timestamp in its name. open must create the stream first; without it, write records nothing but
 * still starts the idle checker. A one-thread scheduler polls every second and, after more than 3
 * s without a write, closes the stream and shuts itself down. Later writes restart the checker but
 * not the file, so open is needed again. Public methods and the idle task share the instance
 * monitor.
 */
package com.fentarel.android.sdk.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes messages, each followed by a timestamp, to a log file; the file is closed after a period without writes.
 */
public class FlightLogWriter {
    private FileOutputStream outputStream = null;
    private String filePath;
    private static FlightLogWriter instance;
    private static int fileSizeLimit = 100;
    /**
     * If the log folder holds more than this many entries, open deletes all of them.
     */
    private static int fileCountLimit = 10000;
    private ScheduledExecutorService flushExecutor;
    /**
     * The idle task closes the file once the time since lastWriteTime exceeds this many
     * milliseconds.
     */
    private final int idleTimeoutMs = 3000;
    private long lastWriteTime ;
    private boolean idle;

    // 根目录
    private String rootDir;
    // APP所用文件夹
    private String appDir;
    // 数据文件夹
    private String logDirName;

    private FlightLogWriter() {
        lastWriteTime =  System.currentTimeMillis();
        idle = false;
        // The storage path is resolved once, when the singleton is built.
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        appDir = "FentarelPilot";
        logDirName = "FlyLog";
    }


    /**
     * Creates the single instance on first call.
     */
    public static FlightLogWriter getInstance() {
        if (instance == null) {
            instance = new FlightLogWriter();
        }
        return instance;
    }

    public synchronized void open(){

        // Calling open while a stream is open keeps writing to the current file.
        if(null!=outputStream){
            return;
        }

        File appDirFile = new File(rootDir + File.separator + appDir);
        if (!appDirFile.exists()) {
            // mkdir creates one level only, so the app folder must exist before the log folder is
            // made below it; the result is ignored.
            appDirFile.mkdir();
        }

        File file = new File(rootDir + File.separator + appDir + File.separator + logDirName);
        if (!file.exists()) {
            file.mkdir();
        } else {
            File[] files = file.listFiles();
            // Removes every file, not just the oldest; 10001 files leave an empty folder.
            if (files.length > fileCountLimit) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
        // Removes an existing file whose name is built from the current second, the same pattern
        // used for the new file below.
        deleteLogFile(1, fileSizeLimit, fileCountLimit);
        // Produces names of the form FlyLog_yyyy_MM_dd_HH_mm_ss.txt, with one-second resolution.
        String logName = logDirName + "_" + currentTimestamp() + ".txt";
        filePath = rootDir + File.separator + appDir + File.separator + logDirName + File.separator + logName;
        try {
            // On failure outputStream stays null, so later writes are silently dropped.
            outputStream = new FileOutputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized void write(byte[] msgBuff){
        // The time is refreshed before the checker starts, so its first run, at delay 0, does not
        // close the file.
        lastWriteTime =  System.currentTimeMillis();
        idle = false;
        startIdleCheck();
        long currentTimeMs =  System.currentTimeMillis();
        try {
            if(null!=outputStream){
                outputStream.write(msgBuff);
                // There is no length field, so a reader must know each message's size to find the
                // 8-byte time that follows it.
                outputStream.write(ByteUtils.longToBytes(currentTimeMs));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private void startIdleCheck(){
        // At most one scheduler exists; it is replaced only after the idle task nulls it.
        if (null == flushExecutor) {
            flushExecutor = Executors.newSingleThreadScheduledExecutor();
            flushExecutor.scheduleAtFixedRate(new IdleCloseTask(), 0, 1, TimeUnit.SECONDS);
        }
    }

    private void deleteLogFile(int type, int fileSizeLimit, int fileCountLimit) {
        File file;
        String name = rootDir + File.separator + appDir + File.separator + logDirName + File.separator + logDirName
                + "_" + currentTimestamp() + ".txt";
        file = new File(name);
        if (file.exists()) {
            file.delete();
        }
    }

    private String currentTimestamp() {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
    }


    public synchronized void close() {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the field lets a later open create a new file.
        outputStream = null;
    }

    private class IdleCloseTask implements Runnable {
        @Override
        public void run() {
            // Locks the outer instance so a close cannot interleave with write, open or close on
            // other threads.
            synchronized (FlightLogWriter.this) {
                // With one-second ticks, the close happens on the first tick more than 3000 ms
                // after the last write, roughly 3 to 4 s later.
                if (System.currentTimeMillis() - lastWriteTime > idleTimeoutMs) {
                    idle = true;
                    if (idle) {
                        close();
                        if(null!=flushExecutor){
                            // Shutting down from inside its own task lets this run finish. Nulling
                            // the field lets the next write create a fresh scheduler.
                            flushExecutor.shutdown();
                            flushExecutor=null;
                        }
                    }
                }
            }
        }

    }
}
