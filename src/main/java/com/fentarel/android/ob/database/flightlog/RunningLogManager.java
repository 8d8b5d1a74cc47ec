/*
 * A process-wide singleton that stores and reads running-log rows in the database of
 * RunningLogDbHelper. add hands each insert to one low-priority background thread, so inserts run
 * one at a time in posting order, while queryLatest and clearAll run on the caller's thread. Every
 * operation takes the same write lock, opens the writable database and closes it again on release,
 * so no two operations overlap.
 */
package com.fentarel.android.ob.database.flightlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.database.RunningLogDbHelper;
import com.fentarel.android.ob.entity.RunningLogInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 保存日志信息的数据库管理类
 */

public class RunningLogManager {
    /**
     * Created on the first getInstance call, from the application object.
     */
    private static RunningLogManager instance;
    /**
     * Only the write lock is ever used, so this acts as a plain mutual-exclusion lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private RunningLogDbHelper dbHelper;
    private Handler handler;

    private RunningLogManager(Context context) {
        // Started once and never quit; its looper runs the posted inserts in order.
        HandlerThread handlerThread = new HandlerThread("Running-log-thread");
        this.dbHelper = new RunningLogDbHelper(context);
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized so that two threads calling it first still create one instance.
     */
    public static synchronized RunningLogManager getInstance() {
        if (instance == null) {
            instance = new RunningLogManager(MyApplication.getInstance());
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, after logging the
     * error.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e(RunningLogManager.class.getSimpleName(), "open database error", e);
        }
        return database;
    }

    /**
     * The lock is held from here until releaseDatabase, so every acquire must be paired with a
     * release in a finally block; a missed release leaves every later operation blocked.
     */
    private SQLiteDatabase acquireDatabase() {
        lock.writeLock().lock();
        return openDatabase();
    }

    /**
     * Closing here means each operation opens the database anew; the unlock runs even when opening
     * failed and db is null.
     */
    private void releaseDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
        lock.writeLock().unlock();
    }

    public void add(final RunningLogInfo info) {
        if (info == null) {
            return;
        }
        // The info object is read only when the insert runs, so changes made to it after add can
        // reach the row.
        handler.post(() -> postInsert(info));
    }

    private void postInsert(final RunningLogInfo info) {
        insert(info);
    }

    private void insert(final RunningLogInfo info) {
        SQLiteDatabase database = acquireDatabase();
        try {
            // When opening failed, database is null and this call throws; the catch logs it, the
            // row is not written, and finally still releases the lock.
            if (database.isOpen()) {
                database.beginTransaction();
                ContentValues valuesRecorder = new ContentValues();
                valuesRecorder.put(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TIME, info.getLogTime());
                valuesRecorder.put(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TYPE, info.getLogType());
                valuesRecorder.put(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TEXT, info.getLogText());
                valuesRecorder.put(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_DATE, info.getLogDate());
                database.insert(RunningLogDbHelper.TABLE_RUNNING_LOG, null, valuesRecorder);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseDatabase(database);
        }
    }

    /**
     * Returns up to n rows, newest id first: n = 20 gives the last 20 inserted. It waits for any
     * insert holding the lock, and on an error it returns the rows read so far, possibly none.
     */
    public List<RunningLogInfo> queryLatest(int n) {
        List<RunningLogInfo> result = new ArrayList<>();
        SQLiteDatabase db = acquireDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + RunningLogDbHelper.TABLE_RUNNING_LOG + " order by " + RunningLogDbHelper.TABLE_COLUMN_ID + " desc " + "limit " + n, null);
            while (cursor.moveToNext()) {
                long logTime = cursor.getLong(cursor.getColumnIndex(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TIME));
                int logType = cursor.getInt(cursor.getColumnIndex(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TYPE));
                String logText = cursor.getString(cursor.getColumnIndex(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_TEXT));
                String logDate = cursor.getString(cursor.getColumnIndex(RunningLogDbHelper.TABLE_COLUMN_RUNNING_LOG_DATE));
                RunningLogInfo info = new RunningLogInfo(logTime, logDate, logType, logText);
                result.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The cursor is closed before releaseDatabase closes the database it reads from.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            releaseDatabase(db);
        }
        return result;
    }

    /**
     * Runs on the caller's thread, so inserts already posted but not yet run are still written
     * afterwards.
     */
    public void clearAll() {
        SQLiteDatabase db = acquireDatabase();
        try {
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                    db.delete(RunningLogDbHelper.TABLE_RUNNING_LOG, null, null);

                    db.setTransactionSuccessful();
                } finally {
                    // Ending the transaction in finally closes it even when delete throws; it
                    // commits only after setTransactionSuccessful.
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseDatabase(db);
        }
    }
}
