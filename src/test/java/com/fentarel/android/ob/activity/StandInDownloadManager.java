package com.fentarel.android.ob.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's download service (android.app.DownloadManager) under Robolectric: each
 * enqueued request is fetched over HTTP on its own thread into its destination file, its row
 * (bytes so far, total, status) changes as it goes, content://downloads/my_downloads observers are
 * told of each change, and ACTION_DOWNLOAD_COMPLETE is broadcast at the end (a test may hold that
 * end until it has seen the progress).
 */
@Implements(DownloadManager.class)
public class StandInDownloadManager {

    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final Map<Long, long[]> rows = new ConcurrentHashMap<>(); // bytes, total, status
    private static long nextId = 1;
    private static volatile CountDownLatch finish = new CountDownLatch(0);

    /** Downloads fetch all their bytes but don't end until {@link #completeDownloads()}. */
    public static void holdCompletion() {
        finish = new CountDownLatch(1);
    }

    public static void completeDownloads() {
        finish.countDown();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id;
        synchronized (StandInDownloadManager.class) {
            id = nextId++;
        }
        Uri source = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        rows.put(id, new long[]{0, -1, DownloadManager.STATUS_PENDING});
        final long downloadId = id;
        new Thread(() -> fetch(downloadId, source, new File(destination.getPath()))).start();
        return id;
    }

    private static void fetch(long id, Uri source, File dest) {
        long[] row = rows.get(id);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(source.toString()).openConnection();
            row[1] = c.getContentLengthLong();
            row[2] = DownloadManager.STATUS_RUNNING;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    row[0] += n;
                    changed();
                }
            }
            finish.await(20, TimeUnit.SECONDS);
            row[2] = DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            row[2] = DownloadManager.STATUS_FAILED;
        }
        changed();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static void changed() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(DOWNLOADS, null);
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_STATUS});
        for (long id : ids) {
            long[] row = rows.get(id);
            if (row != null) cursor.addRow(new Object[]{id, row[0], row[1], row[2]});
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        for (long id : ids) rows.remove(id);
        return ids.length;
    }
}
