/*
 * Queues byte arrays from any thread and writes them on a dedicated writer thread into .log files
 * under FentarelPilot/FlightLog. Each record is the data followed by its take time as eight
 * little-endian bytes. The state value moves from 1 (off) to 2 (turning on) to 3 (on), and enqueue
 * starts a writer only from off. Before each wait the writer reschedules a stop three seconds
 * ahead on a HandlerThread, so 3 s without data interrupts it. The next enqueue then opens a new
 * file. trimCache deletes the oldest logs until the folder is at most 200 MiB.
 */
package com.fentarel.android.sdk.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TLogger {
    /**
     * Minute resolution; fileSequence separates files opened within the same minute.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US);
    private static volatile TLogger instance;
    /**
     * Static and never reset, so sequence numbers keep growing for the life of the process.
     */
    private static int fileSequence = 0;
    private File storageDir = Environment.getExternalStorageDirectory();
    private File flightLogDir = new File(storageDir, "/FentarelPilot/FlightLog/");
    private AtomicInteger state = new AtomicInteger(1);
    private Thread writerThread;
    /**
     * Unbounded, so offer never rejects data. Items left when a writer stops go to the next file.
     */
    private final LinkedBlockingQueue<byte[]> logQueue = new LinkedBlockingQueue<>();

    private Handler handler;

    /**
     * Runs on the HandlerThread when no data has been taken for 3 s.
     */
    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopWriter();
        }
    };

    private TLogger() {
        // Hosts only the delayed stopTask, and lives as long as the singleton.
        HandlerThread thread = new HandlerThread("Thread-t-log");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static TLogger getInstance() {
        if (instance == null) {
            synchronized (TLogger.class) {
                if (instance == null) {
                    instance = new TLogger();
                }
            }
        }
        return instance;
    }

    public void enqueue(byte[] data) {
        // The array itself is queued, so the caller must not change it afterwards.
        logQueue.offer(data);
        // Does nothing if a writer is already on or turning on.
        startWriter();
    }

    public void trimCache() {
        try {
            List<File> files = listLogFiles();
            // Null when the folder is missing or cannot be listed.
            if (files == null) {
                return;
            }

            long cacheSize = totalSize(files);
            int limit = 200 * 1024 * 1024;
            // Walks from the oldest end and stops at index 1, so the newest file always survives.
            // Example: newest-first sizes of 50, 100 and 150 MiB total 300; deleting the 150 MiB
            // file leaves 150, which ends the loop.
            for (int i = files.size() - 1; i > 0 && cacheSize > limit; i--) {
                File file = files.get(i);
                String fileName = file.getName();
                long fileSize = file.length();
                // The total drops only when the delete succeeds.
                if (file.delete()) {
                    cacheSize -= fileSize;
                    Log.d("TLogger", "delete cached TLog file:" + fileName);
                }
            }
        } catch (Exception e) {
            Log.e("TLogger", "get exception", e);
        }
    }

    private long totalSize(List<File> files) {
        long result = 0;
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    result += f.length();
                }
            }
        }
        return result;
    }

    private List<File> listLogFiles() {
        if (flightLogDir.exists()) {
            File[] files = flightLogDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name != null && name.endsWith(".log");
                }
            });
            if (files == null) {
                return null;
            }

            // The list from Arrays.asList is fixed-size but can be sorted in place.
            List<File> rawFiles = Arrays.asList(files);
            Collections.sort(rawFiles, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return compareByModifiedDesc(file1, file2);
                }

                public int compareByModifiedDesc(File file1, File file2) {
                    // Newest first. Files with equal times compare as equal.
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });
            return rawFiles;
        }
        return null;
    }

    private void startWriter() {
        // The compare-and-set lets only one concurrent caller build the writer.
        if (!state.compareAndSet(1, 2)) { // not STATE_OFF, else now STATE_TURNING_ON
            return;
        }
        // An earlier thread still finishing is interrupted and detached before the new one is
        // made.
        if (writerThread != null && writerThread.isAlive()) {
            stopWriter();
        }
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Example pattern: fentarel_yyyy_MM_dd_HH_mm_0.log, then _1 for the next file.
                String logFileName = String.format(Locale.US, "fentarel_%s_%d.log", dateFormat.format(new Date()), fileSequence);
                ++fileSequence;
                File logFile = new File(flightLogDir, logFileName);
                if (!flightLogDir.exists()) {
                    // If the folder cannot be made, opening the stream throws. That IOException
                    // ends this writer, and the finally block sets the state back to off with the
                    // queue kept.
                    if (!flightLogDir.mkdirs()) {
                        Log.e("TLogger", "create flight log failed");
                    }
                }

                BufferedOutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(logFile));
                    while (state.get() == 3 && !Thread.currentThread().isInterrupted()) { // STATE_ON
                        // The stop is pushed back before each blocking take. Data every 2 s keeps
                        // the writer alive, while a 3 s gap lets stopTask interrupt the waiting
                        // take.
                        handler.removeCallbacks(stopTask);
                        handler.postDelayed(stopTask, 3000L);
                        try {
                            byte[] data = logQueue.take();
                            // Taken after the wait, so it records when the data was taken.
                            long timestampMs = System.currentTimeMillis();
                            // Buffered, so bytes reach the file in chunks and at close.
                            output.write(data);
                            output.write(ByteUtils.longToBytes(timestampMs));
                        } catch (InterruptedException e) {
                            Log.d("TLogger", "fail to take logQueue", e);
                            // Restoring the flag ends the loop and tells the finally block that
                            // the stop came from outside.
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (IOException e) {
                    Log.e("TLogger", "logging file IO exception", e);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Resetting to off lets the next enqueue start a writer on a new file. A writer
                    // stopped by stopWriter leaves the state to it and to any newer writer.
                    if (!Thread.currentThread().isInterrupted()) {
                        state.set(1); // STATE_OFF
                    }
                }
            }
        }, "Thread-TLog");
        // Set to on before start, so the loop condition holds on the writer's first check.
        state.set(3); // STATE_ON
        writerThread.start();
    }

    /**
     * Clearing writerThread lets the next startWriter skip the alive check and start a fresh
     * thread.
     */
    public synchronized void stopWriter() {
        if (writerThread != null) {
            state.set(1); // STATE_OFF
            writerThread.interrupt();
            writerThread = null;
        }
    }
}
